package com.zentetix.miacore.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a task of work operations followed by post operations, run in the order added, on the
 * thread that runs the task (the cart screen runs its tasks on the main thread, where its post
 * operations update the views).
 */
public class TaskBuilder {

    /** A step that changes data. */
    public interface WorkOperation {
        void doWork();
    }

    /** A step that runs once every work operation has run. */
    public interface PostOperation {
        void doWork();
    }

    private final List<WorkOperation> workOperations = new ArrayList<WorkOperation>();

    private final List<PostOperation> postOperations = new ArrayList<PostOperation>();

    public TaskBuilder addWorkOperation(WorkOperation workOperation) {
        workOperations.add(workOperation);
        return this;
    }

    public TaskBuilder addPostOperation(PostOperation postOperation) {
        postOperations.add(postOperation);
        return this;
    }

    public Runnable build() {
        return new Runnable() {
            @Override
            public void run() {
                for (WorkOperation workOperation : workOperations) {
                    workOperation.doWork();
                }
                for (PostOperation postOperation : postOperations) {
                    postOperation.doWork();
                }
            }
        };
    }
}
