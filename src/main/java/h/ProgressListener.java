/*
 * Receives download progress as a boxed percentage from 0 to 100.
 */
package h;

public interface ProgressListener {
    Object invoke(Object progress);
}
