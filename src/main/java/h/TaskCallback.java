/*
 * A piece of work that WorkerThread runs off the UI thread.
 */
package h;

public interface TaskCallback {
    void execute();
}
