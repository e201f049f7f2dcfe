/*
 * Runs on the UI thread after a failed interactive update. It closes the progress dialog and shows
 * a long toast with the failure text after a fixed label.
 */
package app.update;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.peldator.stock.MainActivity;

public final class ShowUpdateErrorTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final ProgressDialog progressDialog;

    public ShowUpdateErrorTask(ProgressDialog progressDialog, MainActivity activity, Exception error) {
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        String message = this.error.getMessage();
        // A null exception message becomes empty, because concat would throw on null and the toast
        // would never appear.
        if (message == null) {
            message = "";
        }
        progressDialog.dismiss();
        Toast.makeText(this.activity, "更新失敗：".concat(message), Toast.LENGTH_LONG).show();
    }
}
