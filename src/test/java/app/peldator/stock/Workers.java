/*
 * Test helper: runs what the main looper holds, waits for the app's WorkerThreads, then runs what
 * they posted.
 */
package app.peldator.stock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import worker.WorkerThread;

final class Workers {
	static void finish() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof WorkerThread) t.join(30_000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
