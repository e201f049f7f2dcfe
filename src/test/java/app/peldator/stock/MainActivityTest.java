/*
 * Drives MainActivity through Robolectric and checks the tab row: which label is selected, which
 * WebView is shown and what each WebView loads. A WebView is created only when its tab is first
 * selected, so tabViews holds null for untouched tabs. The tests also fix the debug-only base
 * override, tab restore on recreation, back handling, and pause and resume reaching the WebViews.
 */
package app.peldator.stock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The screen: tabs, the debug base, recreation, back, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String FIRST_URL = "https://portal.example/%E8%B2%A1%E5%A0%B1%E9%81%B8%E8%82%A1%E6%8E%A8%E8%96%A6?embed=true";
	static final String SECOND_URL = "https://portal.example/%E6%8A%80%E8%A1%93%E5%88%86%E6%9E%90?embed=true";

	static ShadowWebView tab(MainActivity a, int i) {
		return shadowOf(a.tabViews[i]);
	}

	/**
	 * The selected label is red and bold, the others grey and normal. A null typeface counts as
	 * normal, and a tab with no WebView yet skips the visibility check.
	 */
	static void assertSelected(MainActivity a, int selected) {
		for (int i = 0; i < a.tabLabels.size(); i++) {
			TextView label = a.tabLabels.get(i);
			assertEquals(Color.parseColor(i == selected ? "#E0473F" : "#8B949E"), label.getCurrentTextColor());
			assertEquals(i == selected ? Typeface.BOLD : Typeface.NORMAL,
					label.getTypeface() == null ? Typeface.NORMAL : label.getTypeface().getStyle());
			if (a.tabViews[i] != null) {
				assertEquals(i == selected ? View.VISIBLE : View.GONE, a.tabViews[i].getVisibility());
			}
		}
	}

	@Test public void opensOnFirstTabWithAppUserAgent() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("選股", a.tabLabels.get(0).getText().toString());
		assertEquals("技術分析", a.tabLabels.get(1).getText().toString());
		assertEquals(FIRST_URL, tab(a, 0).getLastLoadedUrl());
		assertNull(a.tabViews[1]);
		// The default user agent is kept and the app marker is appended after a space.
		assertTrue(a.tabViews[0].getSettings().getUserAgentString().endsWith(" OrbStockApp/1.0"));
		assertSelected(a, 0);
	}

	@Test public void tappingLabelMakesTabOnFirstUseAndHidesOther() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.tabLabels.get(1).performClick();
		assertEquals(SECOND_URL, tab(a, 1).getLastLoadedUrl());
		assertSelected(a, 1);
		WebView second = a.tabViews[1];
		a.tabLabels.get(0).performClick();
		a.tabLabels.get(1).performClick();
		// Returning to a tab that was already made reuses its WebView rather than building a new
		// one.
		assertSame(second, a.tabViews[1]);
		assertSelected(a, 1);
	}

	@Test public void baseExtraCountsOnlyInDebuggableBuild() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("base", "http://localhost:8501//");
		// Without FLAG_DEBUGGABLE the base extra is ignored.
		MainActivity plain = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(FIRST_URL, tab(plain, 0).getLastLoadedUrl());

		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		MainActivity debug = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Trailing slashes are trimmed, so the base given with two slashes ends up with none.
		assertEquals("http://localhost:8501", debug.baseUrl);
		assertTrue(tab(debug, 0).getLastLoadedUrl().startsWith("http://localhost:8501/%E8%B2%A1"));
	}

	@Test public void selectedTabSurvivesRecreation() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().tabLabels.get(1).performClick();
		MainActivity again = c.recreate().get();
		// currentTab is restored after recreation, and the restored tab's WebView is built again
		// with its own URL.
		assertEquals(1, again.currentTab);
		assertEquals(SECOND_URL, tab(again, 1).getLastLoadedUrl());
		assertSelected(again, 1);
	}

	@Test public void backWalksHistoryThenFirstTabThenLeaves() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.tabLabels.get(1).performClick();
		// When the tab has history, back goes back inside it and stays on that tab.
		tab(a, 1).setCanGoBack(true);
		a.onBackPressed();
		assertEquals(1, tab(a, 1).getGoBackInvocations());
		assertEquals(1, a.currentTab);
		tab(a, 1).setCanGoBack(false);
		// On a tab other than the first with no history, back switches to the first tab instead of
		// leaving.
		a.onBackPressed();
		assertEquals(0, a.currentTab);
		assertSelected(a, 0);
		assertFalse(a.isFinishing());
		// On the first tab with no history, back finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test public void pauseAndResumeReachEveryCreatedWebView() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		a.tabLabels.get(1).performClick();
		c.pause();
		assertTrue(tab(a, 0).wasOnPauseCalled() && tab(a, 1).wasOnPauseCalled());
		// Tab 1 was made after the activity had resumed, so it has had no onResume yet. Pause and
		// resume still reach it.
		assertFalse(tab(a, 1).wasOnResumeCalled());
		c.resume();
		assertTrue(tab(a, 0).wasOnResumeCalled() && tab(a, 1).wasOnResumeCalled());
	}
}
