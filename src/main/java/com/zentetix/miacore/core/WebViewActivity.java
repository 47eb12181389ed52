package com.zentetix.miacore.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

/**
 * The web page screen ("makeitappwebviewactivity"): shows the page at the extra url. A page
 * reports to the screen that opened it by going to a "js-call:" address (e.g.
 * js-call:{"status":"success","transactionID":"..."} from a payment page): the screen closes with
 * RESULT_OK and that address, decoded, as the extra data. Closed otherwise (back), it reports
 * nothing.
 */
public class WebViewActivity extends ZenteTixActivity {

    private static final String REPORT_PREFIX = "js-call:";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        WebView page = (WebView) setContentView(R.layout.web_view_page, R.id.web_view);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REPORT_PREFIX)) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra("data", Uri.decode(url)));
                finish();
                return true;
            }
        });
        page.loadUrl(Utils.parseObjectToString(Utils.getBundleValue(getIntent(), "url")));
        hideProgressDialog();
    }
}
