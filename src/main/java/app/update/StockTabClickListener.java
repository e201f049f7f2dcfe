/*
 * Click handler bound to one tab position. Each tab view gets its own instance, and a click asks
 * the activity to select the stored index; no range check happens here.
 */
package app.update;

import android.view.View;

import app.peldator.stock.MainActivity;

public final class StockTabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int tabIndex;

    public StockTabClickListener(MainActivity mainActivity, int tabIndex) {
        this.activity = mainActivity;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onClick(View view) {
        this.activity.selectTab(this.tabIndex);
    }
}
