/*
 * Runnable with two jobs, chosen by taskKind. Kind 0 closes the progress dialog held in target.
 * Any other kind treats target as a Context and may hand the pending URL in UpdateUtils.updateUrl
 * to UpdateJob through JobScheduler. Scheduling happens only when the app is out of view, the
 * device is interactive and no foreground service of this app is running; the URL is cleared
 * first, so it is handed off once.
 */
package app.update;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.os.PowerManager;

import app.peldator.stock.UpdateJob;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BackgroundUpdateTask implements Runnable {
    /**
     * 0 means close the dialog; every other value means try to schedule the background job.
     */
    public final int taskKind;
    /**
     * Either a ProgressDialog or a Context, matching taskKind; the cast in run fails if the two
     * disagree.
     */
    public final Object target;

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                ((ProgressDialog) target).dismiss();
                return;
            default:
                Context context = (Context) target;
                final String url = UpdateUtils.updateUrl;
                if (url != null) {
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(runningAppProcessInfo);
                    int importance = runningAppProcessInfo.importance;
                    // Schedule only while the app is not visible and the screen is on
                    boolean inBackground = true;
                    // Importance at or below IMPORTANCE_VISIBLE (foreground or visible) counts as in view. A
                    // cached background process reports a larger number and keeps inBackground
                    // true.
                    if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        inBackground = false;
                    }
                    if (inBackground && context.getSystemService(PowerManager.class).isInteractive()) {
                        // Only the first 50 running services are examined.
                        List<ActivityManager.RunningServiceInfo> runningServices = context.getSystemService(ActivityManager.class).getRunningServices(50);
                        Intrinsics.checkNotNullExpressionValue(runningServices, "getRunningServices(...)");
                        if (!runningServices.isEmpty()) {
                            Iterator<ActivityManager.RunningServiceInfo> it = runningServices.iterator();
                            while (it.hasNext()) {
                                ActivityManager.RunningServiceInfo runningServiceInfo = it.next();
                                // A foreground service of this app is running: do not schedule
                                if (Intrinsics.areEqual(runningServiceInfo.service.getPackageName(), context.getPackageName()) && runningServiceInfo.foreground) {
                                    return;
                                }
                            }
                        }
                        // Cleared before scheduling, so a later run with no new URL returns early
                        // instead of scheduling again.
                        UpdateUtils.updateUrl = null;
                        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                        // Because the job id is fixed, a new schedule replaces any pending job
                        // with the same id. NETWORK_TYPE_ANY means any connection is enough.
                        JobInfo.Builder builder = new JobInfo.Builder(7301, new ComponentName(context, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        PersistableBundle persistableBundle = new PersistableBundle();
                        // The download URL reaches the job only through these extras, under the
                        // key url.
                        persistableBundle.putString("url", url);
                        jobScheduler.schedule(builder.setExtras(persistableBundle).build());
                    }
                }
                return;
        }
    }

    public BackgroundUpdateTask(int taskKind, Object target) {
        this.taskKind = taskKind;
        this.target = target;
    }
}
