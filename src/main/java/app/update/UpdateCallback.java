/*
 * Carries the interactive update. execute downloads and installs the package, then posts either a
 * task that closes the progress dialog or one that shows the error. As a progress listener, the
 * same class posts each value to the dialog. Every dialog change goes through runOnUiThread, so
 * execute may run on a worker thread.
 */
package app.update;

import android.app.ProgressDialog;

import app.peldator.stock.MainActivity;

import h.ProgressListener;
import h.TaskCallback;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateCallback implements TaskCallback, ProgressListener {
    public final MainActivity activity;
    public final ProgressDialog progressDialog;

    public UpdateCallback(MainActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void execute() {
        try {
            Intrinsics.checkNotNullParameter(activity, "ctx");
            UpdateUtils.downloadAndInstall(activity, "https://updates.example/Stock.apk", new UpdateCallback(activity, progressDialog));
            // Reached only when downloadAndInstall returns without throwing; kind 0 of
            // BackgroundUpdateTask closes the dialog.
            activity.runOnUiThread(new BackgroundUpdateTask(0, progressDialog));
        } catch (Exception e) {
            activity.runOnUiThread(new ShowUpdateErrorTask(progressDialog, activity, e));
        }
    }

    @Override
    public Object invoke(Object obj) {
        // Boxed entry point from the listener interface; the value must be an Integer or the cast
        // throws.
        invoke(((Integer) obj).intValue());
        return Unit.INSTANCE;
    }

    public void invoke(int progress) {
        this.activity.runOnUiThread(new UpdateProgressTask(this.progressDialog, progress));
    }
}
