/*
 * Runs one DataOperation off the main thread: run() starts an AsyncTask whose background step
 * calls onWork, and whose post-execute step passes that result to onComplete and then tells the
 * completion listener. Each instance can start its task once, and later run() calls return false.
 */
package com.zentetix.miacore.components.recycler.queue;

import android.os.AsyncTask;

import org.json.JSONObject;

public class OperationImpl {

    private OperationTask task;
    /**
     * Constructor
     *
     * @param operation   Data operation
     * @param completed   Data operation completed listener
     */
    OperationImpl(DataOperation operation, DataOperationCompleted completed) {
        task = new OperationTask(operation, completed);
    }

    /**
     * Run the operation
     */
    public boolean run() {
        // Only a PENDING task is started. Once it is RUNNING or FINISHED the call returns false
        // instead of reaching AsyncTask's rejection of a second execute.
        if (task != null && task.getStatus() != AsyncTask.Status.RUNNING && task.getStatus() != AsyncTask.Status.FINISHED) {
            // The shared pool lets this task run beside other AsyncTasks. Ordering between
            // operations comes from Queue, which starts the next one only after this one
            // completes.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task.getObjects());
            return true;
        }
        return false;
    }

    private static class OperationTask
            extends AsyncTask<Object, Object, Object> {

        private DataOperation operation;
        private DataOperationCompleted completed;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute on the main thread;
         * AsyncTask runs the two in that order.
         */
        private JSONObject dataModel = null;
        private Object[] objects = {new Object()};

        /**
         * Constructor
         *
         * @param operation   Data operation
         * @param completed   Data operation completed listener
         */
        private OperationTask(DataOperation operation, DataOperationCompleted completed) {
            this.operation = operation;
            this.completed = completed;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (operation != null) {
                dataModel = operation.onWork();
            }
            return objects[0];
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (operation != null) {
                // onComplete runs before the listener, so a queue reacting to onContactQueue
                // starts the next operation only after this callback returns.
                operation.onComplete(dataModel);
            }
            if (completed != null) {
                completed.onContactQueue();
            }
        }

        /**
         * Get the created objects
         *
         * @return The objects
         */
        Object[] getObjects() {
            return objects;
        }
    }
}
