package com.zentetix.miacore.core;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Makes one HTTP request on a thread of its own and tells its listener the answer there: the body,
 * read whole, as the stream of a {@link ResponseObject} (response type 11, the only one in use),
 * or onError when the server cannot be reached or sends no body. Set up with the setters; run()
 * sends the request and returns at once, so it may be called on the main thread.
 */
public class HttpBackgroundThread {

    /**
     * Hears the answer to a request.
     */
    public interface OnDownloadListener {
        void onJSONDownloadListener(ResponseObject response, Class<?> parsedClass, String url, String tag);

        void onImageDownloadComplete(ResponseObject response, int array_size, int actual_pos, Class<?> parsedClass, String url, String tag);

        void onError(ResponseObject response, Class<?> parsedClass, String url);
    }

    private final OnDownloadListener listener;

    private String tag;

    private String reqMode;

    private ArrayList<NameValuePair> postParams;

    private String url;

    /**
     * The context and message are those of a progress dialog, which is not rebuilt: its only
     * caller turns it off.
     */
    public HttpBackgroundThread(Context context, String message, OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * The tag handed back to the listener (the callers use the method, "GET" or "POST").
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The answer always comes as the raw body stream (type 11).
     */
    public void setResp_type(int respType) {
    }

    /**
     * No progress dialog is shown (see the constructor).
     */
    public void setShowDialog(boolean showDialog) {
    }

    /**
     * "GET_HTTPS" or "POST_HTTPS": the method; the scheme comes from the url.
     */
    public void setReq_mode(String reqMode) {
        this.reqMode = reqMode;
    }

    /**
     * The form fields of a POST, sent url-encoded.
     */
    public void setPostParams(ArrayList<NameValuePair> postParams) {
        this.postParams = postParams;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        byte[] body = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if ("POST_HTTPS".equals(reqMode)) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(formBody().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                body = readAll(in);
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (body == null) {
            listener.onError(new ResponseObject(null), null, url);
        } else {
            listener.onJSONDownloadListener(new ResponseObject(new ByteArrayInputStream(body)), null, url, tag);
        }
    }

    private String formBody() throws IOException {
        StringBuilder form = new StringBuilder();
        if (postParams != null) {
            for (NameValuePair pair : postParams) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
