package com.zentetix.miacore.core;

import android.os.AsyncTask;

/**
 * A background task that tells a listener when it starts and when it is done, so that a screen
 * can show a loading box meanwhile.
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Told, on the main thread, before the work starts and after it is done.
     */
    public interface OnBaseAsyncTaskListener {
        void onPreExecute();

        void onPostExecute();
    }

    private final OnBaseAsyncTaskListener listener;

    protected BaseAsyncTask(OnBaseAsyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onPostExecute();
    }
}
