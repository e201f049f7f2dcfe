/*
 * Applies one progress value to the update dialog. UpdateCallback posts one instance per reported
 * value through runOnUiThread, so the dialog is changed only on the UI thread.
 */
package app.update;

import android.app.ProgressDialog;

public final class UpdateProgressTask implements Runnable {
    public final ProgressDialog progressDialog;
    public final int progress;

    public UpdateProgressTask(ProgressDialog progressDialog, int progress) {
        this.progressDialog = progressDialog;
        this.progress = progress;
    }

    @Override
    public final void run() {
        this.progressDialog.setProgress(this.progress);
    }
}
