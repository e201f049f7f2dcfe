/*
 * Builds a two-tab screen in code: a frame that stacks one WebView per entry of tabs, above a
 * divider and a bottom row of labels. selectTab is the single switch point. It creates a tab's
 * WebView on first use and loads buildUrl for that tab's path, then shows only that view and
 * highlights its label. The selected index survives recreation through the saved "tab" value, and
 * back presses walk WebView history before returning to the first tab. Lifecycle callbacks pause
 * and resume every WebView created so far and may schedule a background update task after the
 * activity stops.
 */
package app.peldator.stock;

import app.update.BackgroundUpdateTask;
import app.update.StockTabClickListener;
import app.update.StockWebViewClient;
import app.update.UpdateChecker;
import app.update.UpdateUtils;

import b.TabInfo;

import worker.WorkerThread;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主程式：底下兩個分頁（選股 / 技術分析），各自一個 WebView，
 * 載入後端 embed 模式頁面。
 */
public class MainActivity extends Activity {
	/**
	 * The order here fixes both the label order and the indexes used by tabViews and tabLabels.
	 */
	public static final List<TabInfo> tabs = Arrays.asList(
            new TabInfo("選股", "財報選股推薦"),
            new TabInfo("技術分析", "技術分析"));

	public String baseUrl = "https://portal.example";

	public FrameLayout container;
	/**
	 * Filled lazily by selectTab; a null slot means that tab has not been opened yet.
	 */
	public final WebView[] tabViews = new WebView[tabs.size()];
	public final ArrayList<TextView> tabLabels = new ArrayList<>();
	public int currentTab;
	/**
	 * Read by the next WebView that selectTab creates and then cleared, so it reaches only one
	 * tab's URL.
	 */
	public String pendingCode;
	public boolean updateChecked;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);

		// 只有 debuggable 版本接受 base extra 覆蓋後端 URL。
		boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		String base = getIntent().getStringExtra("base");
		// For example, a base ending in "//" loses both slashes, so buildUrl adds exactly one
		// separator.
		if (base != null && isDebuggable) {
			// 去掉結尾斜線
			baseUrl = base.replaceAll("/+$", "");
		}

		// 接受 cookie
		CookieManager.getInstance().setAcceptCookie(true);

		// 內容區：兩個 WebView 疊在同一個空間，切換 visibility
		container = new FrameLayout(this);

		// 底部分頁列（實色白底）
		LinearLayout nav = new LinearLayout(this);
		nav.setOrientation(LinearLayout.HORIZONTAL);
		nav.setBackgroundColor(Color.WHITE);
		// 8 dp converted to pixels by the display density, e.g. 24 px at density 3.
		nav.setElevation((int) (8 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < tabs.size(); i++) {
			String label = tabs.get(i).label;
			TextView tab = new TextView(this);
			tab.setText(label);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// 上下內距依螢幕密度換算成 px。
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			tab.setPadding(0, pad, 0, pad);
			tab.setOnClickListener(new StockTabClickListener(this, i));
			tabLabels.add(tab);
			nav.addView(tab, new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		// 分隔線
		View divider = new View(this);
		divider.setBackgroundColor(Color.parseColor("#E5E7EB"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 lets the WebView area take all the space the divider and nav
		// row leave.
		root.addView(container, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(divider, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		root.addView(nav, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		// 重建時還原目前分頁
		selectTab(state != null ? state.getInt("tab", 0) : 0);

		// 背景檢查更新（只做一次）
		if (!updateChecked) {
			// Set before the thread starts, so another pass through this instance does not start a
			// second check.
			updateChecked = true;
			(new WorkerThread(new UpdateChecker(this))).start();
		}
	}

	public void selectTab(int index) {
		currentTab = index;
		WebView webView = tabViews[index];
		if (webView == null) {
			String tabPath = tabs.get(index).path;
			final String code = pendingCode;
			pendingCode = null;
			webView = new WebView(this);
			webView.setBackgroundColor(Color.WHITE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			// 固定文字縮放為 100%，不受系統字型大小影響。
			webView.getSettings().setTextZoom(100);
			String ua = webView.getSettings().getUserAgentString();
			String ver = "";
			try {
				ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				if (ver == null) ver = "";
			} catch (Exception e) { /* ignore */ }
			// Appends OrbStockApp/ and the versionName to the default agent; the suffix is just
			// "OrbStockApp/" when the name is unavailable.
			webView.getSettings().setUserAgentString(ua + " OrbStockApp/" + ver);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new StockWebViewClient(this, tabPath));
			webView.loadUrl(buildUrl(tabPath, code));
			tabViews[index] = webView;
			container.addView(webView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (WebView v : tabViews) {
			// Every created view stays attached and only its visibility changes, so switching back
			// keeps each page's state and history.
			if (v != null) v.setVisibility(v == webView ? View.VISIBLE : View.GONE);
		}
		int i = 0;
		for (TextView tl : tabLabels) {
			// Colors and weight are set by position, so tabLabels must stay in the same order as
			// tabs.
			tl.setTextColor(Color.parseColor(i == index ? "#E0473F" : "#8B949E"));
			tl.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
			i++;
		}
	}

	public String buildUrl(String tabPath, String code) {
		// For example, tabPath "a b" with a null code gives baseUrl + "/a%20b?embed=true", and a
		// code of "x&y" then adds "&code=x%26y".
		String url = baseUrl + "/" + Uri.encode(tabPath) + "?embed=true";
		if (code != null) url += "&code=" + Uri.encode(code);
		return url;
	}

	@Override public void onBackPressed() {
		WebView w = tabViews[currentTab];
		if (w != null && w.canGoBack()) {
			w.goBack();
		} else if (currentTab != 0) {
			// 先回到第一個分頁，下一次按返回才離開 app。
			selectTab(0);
		} else super.onBackPressed();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab);
	}

	@Override public void onPause() {
		for (WebView w : tabViews) {
			if (w != null) w.onPause();
		}
		// Writes the current cookies to storage while pausing, so they outlive the process being
		// killed.
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
		for (WebView w : tabViews) {
			if (w != null) w.onResume();
		}
	}

	@Override public void onStop() {
		super.onStop();
		// isChangingConfigurations skips stops caused by rotation and similar recreation. The
		// application context keeps the delayed task from holding this activity.
		if (UpdateUtils.updateUrl != null && !isChangingConfigurations()) {
			final Context appCtx = getApplicationContext();
			// 延遲 3 秒後執行背景更新工作
			new Handler(Looper.getMainLooper()).postDelayed(
					new BackgroundUpdateTask(1, appCtx), 3_000);
		}
	}
}
