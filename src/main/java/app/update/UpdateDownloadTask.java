/*
 * Work run for UpdateJob: it downloads and installs the update from the given URL, then tells
 * JobScheduler whether to retry. If the app is visible, the job ends at once with a retry request,
 * so the install never starts while the user is in the app. A failed download also asks for a
 * retry; only a completed one ends the job for good.
 */
package app.update;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.content.Context;

import app.peldator.stock.UpdateJob;

import h.TaskCallback;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateDownloadTask implements TaskCallback {
    public final JobParameters params;
    public final UpdateJob updateJob;
    public final String url;

    public UpdateDownloadTask(UpdateJob updateJob, JobParameters jobParameters, String url) {
        this.updateJob = updateJob;
        this.params = jobParameters;
        this.url = url;
    }

    @Override
    public final void execute() {
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        boolean reschedule = true;
        // While the app is visible, retry the job later
        if (runningAppProcessInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            this.updateJob.jobFinished(this.params, true);
            return;
        }
        // Set only after downloadAndInstall returns, so any exception leaves it false and the job
        // is rescheduled.
        boolean downloaded = false;
        try {
            Context applicationContext = this.updateJob.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            UpdateUtils.downloadAndInstall(applicationContext, url, new JobProgressCallback());
            downloaded = true;
        } catch (Exception ignored) {
        }
        if (downloaded) {
            reschedule = false;
        }
        updateJob.jobFinished(params, reschedule);
    }
}
