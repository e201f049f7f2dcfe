/*
 * Handles the confirm button of the update dialog. It shows a progress dialog, then starts a
 * WorkerThread carrying an UpdateCallback that shares that dialog, so download progress,
 * completion and failure all report into the same dialog.
 */
package app.update;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.peldator.stock.MainActivity;

import worker.WorkerThread;

public final class StartUpdateListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public StartUpdateListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        ProgressDialog progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setMessage("下載新版中…");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Not cancelable, so the user cannot close it mid-download; the success or error task
        // posted from UpdateCallback closes it instead.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new WorkerThread(new UpdateCallback(mainActivity, progressDialog)).start();
    }
}
