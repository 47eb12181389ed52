package com.zentetix.miacore.components.recycler.queue;

/**
 * Tells the queue that its running operation has completed.
 */
interface DataOperationCompleted {

    void onContactQueue();
}
