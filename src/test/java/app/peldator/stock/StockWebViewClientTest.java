/*
 * Calls the WebViewClient of a tab's WebView directly with hand-built requests and checks the
 * routing. Same-host links stay in the WebView, other hosts go to an external ACTION_VIEW, and
 * analysis links with a code switch to the second tab. It also checks the style injected on page
 * finish, the local error page for a failed main frame, and the SplitIterator line splitter.
 */
package app.peldator.stock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import j.MatchRange;
import k.DelimitedSequence;
import k.DelimiterSpec;
import k.SplitIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Link routing, page finished, the error page and its line splitter. */
@RunWith(RobolectricTestRunner.class)
public class StockWebViewClientTest {
	final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

	static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/**
	 * Returns the client's answer: false lets the WebView load the URL itself, true means the
	 * client handled it.
	 */
	boolean click(int tab, String url) {
		WebView view = a.tabViews[tab];
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
	}

	@Test public void sameHostLinkLoadsInPlaceAndOtherHostOpensOutside() {
		assertFalse(click(0, "https://portal.example/%E9%81%B8%E8%82%A1?x=1"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(click(0, "https://news.example/a"));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example/a", view.getDataString());
	}

	@Test public void analysisLinkWithCodeOpensNotYetMadeTabThroughPendingCode() {
		// Tab 1 has no WebView yet, so the code travels in pendingCode, is added to the URL when
		// the tab is built, and is then cleared.
		assertTrue(click(0, "https://portal.example/技術分析?code=2330"));
		assertEquals(1, a.currentTab);
		assertEquals(MainActivityTest.SECOND_URL + "&code=2330", shadowOf(a.tabViews[1]).getLastLoadedUrl());
		assertNull(a.pendingCode);
		// inside the 技術分析 tab itself the same link loads in place
		assertFalse(click(1, "https://portal.example/技術分析?code=2317"));
	}

	@Test public void analysisLinkWithCodeLoadsInMadeTab() {
		// Selecting tab 1 and then tab 0 builds tab 1's WebView first, so the code loads into the
		// existing view.
		a.selectTab(1);
		a.selectTab(0);
		assertTrue(click(0, "https://portal.example/技術分析?code=2317"));
		assertEquals(1, a.currentTab);
		assertEquals(MainActivityTest.SECOND_URL + "&code=2317", shadowOf(a.tabViews[1]).getLastLoadedUrl());
	}

	@Test public void pageFinishedInjectsHidingStyle() {
		ShadowWebView tab = shadowOf(a.tabViews[0]);
		tab.getWebViewClient().onPageFinished(a.tabViews[0], MainActivityTest.FIRST_URL);
		String script = tab.getLastEvaluatedJavascript();
		// The script returns early when the orb-app-css element exists, so repeated page finishes
		// add the style only once.
		assertTrue(script.contains("if (document.getElementById('orb-app-css')) return;"));
		assertTrue(script.contains("[data-testid=stSidebar]"));
	}

	@Test public void failedMainFrameShowsLocalErrorPage() {
		WebView view = a.tabViews[0];
		WebViewClient client = shadowOf(view).getWebViewClient();
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// A request that is not for the main frame loads no error page.
		client.onReceivedError(view, request("https://portal.example/x.png", false), error);
		assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
		client.onReceivedError(view, request(MainActivityTest.FIRST_URL, true), error);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		// The base is the failed host's root, and the retry button reloads the exact URL that
		// failed.
		assertEquals("https://portal.example/", page.baseUrl);
		assertEquals("<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>\n"
				+ "<body style=\"margin:0;background:#fff;color:#1f2937;font-family:sans-serif;display:flex;height:100vh;align-items:center;justify-content:center;text-align:center\">\n"
				+ "<div><div style=\"font-size:56px\">📉</div><h2>連不上 portal.example</h2>\n"
				+ "<p style=\"color:#6b7280\">請確認網路連線後再試一次</p>\n"
				+ "<button onclick=\"location.href='" + MainActivityTest.FIRST_URL + "'\" style=\"font-size:18px;padding:12px 28px;border:0;border-radius:12px;background:#E0473F;color:#fff;font-weight:700\">重試</button></div>\n"
				+ "</body></html>", page.data);
	}

	static List<String> split(String text, int limit) {
		List<String> pieces = new ArrayList<>();
		// CRLF is listed before LF and CR, so it counts as one break.
		SplitIterator it = new SplitIterator(new DelimitedSequence(text, 0, limit,
				new DelimiterSpec(Arrays.asList("\r\n", "\n", "\r"), false)));
		while (it.hasNext()) {
			MatchRange r = it.next();
			// Ranges end inclusive, hence end + 1 as the exclusive substring bound; a range
			// start..start-1 gives an empty string.
			pieces.add(text.substring(r.start, r.end + 1));
		}
		return pieces;
	}

	@Test public void splitterBreaksAtEachLineEndFormAndHonoursLimit() {
		// "a" ends at the CRLF at index 1, the LF at 3 gives an empty piece, "b" ends at the CR at
		// 5 and "c" at the LF at 7. The final range 8..7 is the empty piece after that LF.
		assertEquals(Arrays.asList("a", "", "b", "c", ""), split("a\r\n\nb\rc\n", 0));
		// On the second call count equals the limit 2, so no search runs and the rest, b CR c, is
		// one piece.
		assertEquals(Arrays.asList("a", "b\rc"), split("a\r\nb\rc", 2));
		// Empty text still yields one empty piece, the range 0..-1.
		assertEquals(Arrays.asList(""), split("", 0));
	}
}
