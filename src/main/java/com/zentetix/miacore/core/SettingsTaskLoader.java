package com.zentetix.miacore.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads the settings file shipped with the app (assets/settings.json) in the background into
 * SettingsManager, then tells the screen: onSettingsLoadingComplete (or onError) and
 * onSettingsTaskLoaded, on the main thread. A UIServiceBaseActivity (the splash) routes only once
 * UIService is bound, so it gets onSettingsTaskLoaded only after the bind.
 */
public class SettingsTaskLoader extends BaseAsyncTask {

    /**
     * Told how the loading went.
     */
    public interface OnSettingsListener {
        void onSettingsLoadingComplete();

        void onResourcesDescriptorLoaded();

        void onError();
    }

    public static final String SETTINGS_FILE = "settings.json";

    private final Activity activity;

    private final OnSettingsListener settingsListener;

    private final SettingsTaskLoaderCallbacks callbacks;

    private boolean loaded;

    public SettingsTaskLoader(Activity activity, OnBaseAsyncTaskListener listener, OnSettingsListener settingsListener, SettingsTaskLoaderCallbacks callbacks) {
        super(listener);
        this.activity = activity;
        this.settingsListener = settingsListener;
        this.callbacks = callbacks;
    }

    /**
     * Starts loading.
     */
    public void run() {
        execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            InputStream in = activity.getAssets().open(SETTINGS_FILE);
            try {
                SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(in, "UTF-8")));
                loaded = true;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (loaded) {
            settingsListener.onSettingsLoadingComplete();
        } else {
            settingsListener.onError();
        }
        handOver();
    }

    /**
     * Calls onSettingsTaskLoaded, or, while a UIServiceBaseActivity is not yet bound to
     * UIService, tries again 50 ms later.
     */
    private void handOver() {
        if (activity instanceof UIServiceBaseActivity && !UIServiceBaseActivity.uiServiceBound) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handOver();
                }
            }, 50);
            return;
        }
        callbacks.onSettingsTaskLoaded();
    }
}
