/*
 * The app's start: Robolectric stands in for the device and launches MainActivity as a launcher
 * would, with the update server's stand-in serving stubs/site. It prints what the screen shows.
 * Run: mvn -q -B test -Dtest=AppStart (the default test run leaves it out; it asserts nothing).
 */
package app.peldator.stock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vendor.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test public void start() throws Exception {
		HttpsServer server = UpdateServer.start(Path.of("stubs/site"));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Workers.finish();
			System.out.println("== screen ==");
			for (TextView label : activity.tabLabels) {
				boolean bold = label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD;
				boolean red = label.getCurrentTextColor() == Color.parseColor("#E0473F");
				System.out.printf("tab %s  #%06X %s%s%n", label.getText(), label.getCurrentTextColor() & 0xFFFFFF,
						bold ? "bold" : "normal", red && bold ? "  [selected]" : "");
			}
			for (WebView view : activity.tabViews) {
				if (view != null && view.getVisibility() == View.VISIBLE) {
					System.out.println("WebView loaded " + shadowOf(view).getLastLoadedUrl());
					System.out.println("user agent ends " + view.getSettings().getUserAgentString()
							.replaceAll(".* ", ""));
				}
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
						+ shadowOf(dialog).getMessage() + " ["
						+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
						+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
			}
		} finally {
			server.stop(0);
		}
	}
}
