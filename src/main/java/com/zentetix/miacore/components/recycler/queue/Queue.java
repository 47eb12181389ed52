/*
 * Runs DataOperations one at a time in arrival order. enqueue starts work only when impl is null,
 * and each operation's completion callback clears impl and starts the next, so operations never
 * overlap.
 */
package com.zentetix.miacore.components.recycler.queue;

import java.util.ArrayList;
import java.util.List;

public class Queue {

    private OperationImpl impl = null;
    private List<DataOperation> operations = new ArrayList<>();

    public synchronized void enqueue(DataOperation operation) {
        operations.add(operation);

        if (impl == null) {
            dequeue();
        }
    }

    private synchronized void dequeue() {
        if (operations.size() != 0) {
            impl = new OperationImpl(operations.remove(0), new DataOperationCompleted() {
                @Override
                public void onContactQueue() {
                    synchronized (Queue.this) {
                        impl = null;
                        dequeue();
                    }
                }
            });
            impl.run();
        }
    }
}
