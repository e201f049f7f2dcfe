/*
 * Background thread that runs one TaskCallback.
 */
package worker;

import h.TaskCallback;

public final class WorkerThread extends Thread {
    public final TaskCallback task;

    public WorkerThread(TaskCallback task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // This runs on the new thread only through start(); calling run() directly executes the
        // task on the caller's thread.
        task.execute();
    }
}
