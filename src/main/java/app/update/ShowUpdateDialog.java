/*
 * Runnable that offers an update. When run, it shows a dialog naming the new version: the confirm
 * button starts the download through StartUpdateListener, and the other button, having no
 * listener, only closes the dialog.
 */
package app.update;

import android.app.AlertDialog;

import app.peldator.stock.MainActivity;

public final class ShowUpdateDialog implements Runnable {
    public final MainActivity activity;
    public final String version;

    public ShowUpdateDialog(MainActivity mainActivity, String version) {
        this.activity = mainActivity;
        this.version = version;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Skipped while the activity is finishing, because a dialog cannot be attached to a window
        // that is going away.
        if (!mainActivity.isFinishing()) {
            new AlertDialog.Builder(mainActivity).setTitle("台股選股有新版").setMessage("新版本 " + this.version + "，要現在更新嗎？").setPositiveButton("更新", new StartUpdateListener(mainActivity)).setNegativeButton("之後再說", null).show();
        }
    }
}
