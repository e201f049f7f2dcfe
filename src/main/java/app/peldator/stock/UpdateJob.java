/*
 * Runs as a JobScheduler job that hands the "url" extra to UpdateDownloadTask on a worker thread.
 */
package app.peldator.stock;

import app.update.UpdateDownloadTask;

import android.app.job.JobParameters;
import android.app.job.JobService;

import worker.WorkerThread;

/**
 * 由 JobScheduler 觸發的更新工作：在背景執行緒處理 extras 裡 url 指定的更新。
 */
public class UpdateJob extends JobService {
	public static final int jobId = 0;

	@Override public boolean onStartJob(final JobParameters p) {
		String url = p.getExtras().getString("url");
		// Returning false tells the scheduler no work remains; returning true keeps the job open
		// while the thread runs.
		if (url == null) return false;
		(new WorkerThread(new UpdateDownloadTask(this, p, url))).start();
		return true;
	}

	/**
	 * Returning true asks the scheduler to reschedule the job if it is stopped early.
	 */
	@Override public boolean onStopJob(JobParameters p) { return true; }
}
