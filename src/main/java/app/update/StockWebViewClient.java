/*
 * Controls how the app's tab WebViews navigate and display pages. Links on the site's own host
 * stay in the WebView, except technical-analysis links carrying a code, which are routed to the
 * tab with that label and select it. Links to other hosts go to an external app. After each load
 * it writes cookies and injects a style block, guarded by its element id so it is added once. A
 * failed main-frame load is replaced by a local error page whose retry button reloads this
 * client's url.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.peldator.stock.MainActivity;

import b.TabInfo;

import j.MatchRange;

import k.DelimitedSequence;
import k.DelimiterSpec;
import k.SplitIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class StockWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * Page of the tab this client serves; the error page's retry button is built from it.
     */
    public final String url;

    public StockWebViewClient(MainActivity mainActivity, String url) {
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        // Null when the link has no code parameter, which turns off the tab routing below.
        String code = req.getUrl().getQueryParameter("code");
        String host = req.getUrl().getHost();
        MainActivity mainActivity = this.activity;
        // Intrinsics.areEqual is null-aware, so two missing hosts also count as equal.
        boolean sameHost = Intrinsics.areEqual(host, Uri.parse(mainActivity.baseUrl).getHost());
        int index = 0;
        // A technical-analysis link with a code, opened from another tab, is shown in that tab
        if (sameHost && Intrinsics.areEqual(req.getUrl().getPath(), "/技術分析") && code != null) {
            // First pass finds the position of the technical-analysis tab, to tell whether the
            // link came from that tab's own WebView.
            Iterator<TabInfo> iterator = MainActivity.tabs.iterator();
            int firstIndex = 0;
            int tabIndex;
            while (true) {
                tabIndex = -1;
                if (!iterator.hasNext()) {
                    firstIndex = -1;
                    break;
                }
                if (Intrinsics.areEqual(iterator.next().label, "技術分析")) {
                    break;
                }
                firstIndex++;
            }
            WebView[] tabViews = mainActivity.tabViews;
            // A link clicked inside the technical-analysis tab itself falls through to the
            // same-host check and loads in place.
            if (view != tabViews[firstIndex]) {
                // Second pass repeats the same label search to get the target index, so it lands
                // on the same position as the first pass.
                for (TabInfo tab : MainActivity.tabs) {
                    if (Intrinsics.areEqual(tab.label, "技術分析")) {
                        tabIndex = index;
                        break;
                    }
                    index++;
                }
                WebView tabView = tabViews[tabIndex];
                // If that tab's WebView does not exist yet, the code is left in pendingCode
                // instead of being loaded now.
                if (tabView != null) {
                    tabView.loadUrl(mainActivity.buildUrl(MainActivity.tabs.get(tabIndex).label, code));
                } else {
                    mainActivity.pendingCode = code;
                }
                mainActivity.selectTab(tabIndex);
                // Returning true tells the WebView the navigation was handled, so the clicking tab
                // keeps its current page.
                return true;
            }
        }
        // For the same host, false lets the WebView load the link itself.
        if (Intrinsics.areEqual(req.getUrl().getHost(), Uri.parse(mainActivity.baseUrl).getHost())) {
            return false;
        }
        // Links to other hosts open outside the app
        try {
            // Any exception, such as no app able to open the link, is swallowed, and the link is
            // still kept out of the WebView.
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl()));
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public final void onPageFinished(WebView webView, String pageUrl) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(pageUrl, "url");
        // Cookies are written to storage after every page, so they persist even if the process
        // ends.
        CookieManager.getInstance().flush();
        // Hide the page's sidebar, header and toolbar inside the app
        webView.evaluateJavascript("(function(){\n            if (document.getElementById('orb-app-css')) return;\n            var s = document.createElement('style'); s.id = 'orb-app-css';\n            s.textContent = '[data-testid=stSidebar],[data-testid=stSidebarCollapsedControl],' +\n              '[data-testid=stExpandSidebarButton],[data-testid=stHeader],[data-testid=stToolbar]{display:none!important}' +\n              '[data-testid=stMainBlockContainer],.block-container{padding-top:1rem!important}';\n            document.head.appendChild(s);\n        })();", null);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "req");
        Intrinsics.checkNotNullParameter(webResourceError, "err");
        // Only a failure of the main document replaces the page; failing images or scripts leave
        // it as it is.
        if (webResourceRequest.isForMainFrame()) {
            MainActivity mainActivity = this.activity;
            String host = Uri.parse(mainActivity.baseUrl).getHost();
            // Template that begins with a newline and is indented by 12 spaces on each line, with
            // the host and the retry URL spliced in. The steps below turn it into compact HTML.
            String template = "\n            <html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>\n            <body style=\"margin:0;background:#fff;color:#1f2937;font-family:sans-serif;display:flex;height:100vh;align-items:center;justify-content:center;text-align:center\">\n            <div><div style=\"font-size:56px\">📉</div><h2>連不上 " + host + "</h2>\n            <p style=\"color:#6b7280\">請確認網路連線後再試一次</p>\n            <button onclick=\"location.href='" + mainActivity.buildUrl(this.url, null) + "'\" style=\"font-size:18px;padding:12px 28px;border:0;border-radius:12px;background:#E0473F;color:#fff;font-weight:700\">重試</button></div>\n            </body></html>";
            // Remove the template's indentation and its blank first and last lines
            // Splits the text into lines at any of the three line-break forms.
            DelimitedSequence sequence = new DelimitedSequence(template, 0, 0, new DelimiterSpec(Arrays.asList(new String[]{"\r\n", "\n", "\r"}), false));
            List<String> lines = new ArrayList<>();
            SplitIterator rangeIterator = new SplitIterator(sequence);
            while (rangeIterator.hasNext()) {
                MatchRange matchRange = rangeIterator.next();
                // Each match range gives the text of one line; the template's leading newline
                // makes the first line empty.
                lines.add(template.subSequence(matchRange.start, matchRange.end + 1).toString());
            }
            // Blank lines are left out only while indentation is measured, so they cannot pull the
            // common indent down to zero.
            List<String> nonBlankLines = new ArrayList<>();
            Iterator<String> lineIterator = lines.iterator();
            while (lineIterator.hasNext()) {
                String line = lineIterator.next();
                boolean blank;
                int i = 0;
                while (true) {
                    if (i >= line.length()) {
                        blank = true;
                        break;
                    }
                    char ch = line.charAt(i);
                    if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                        blank = false;
                        break;
                    }
                    i++;
                }
                if (!blank) {
                    nonBlankLines.add(line);
                }
            }
            List<Integer> indents = new ArrayList<>(nonBlankLines.size());
            Iterator<String> nonBlankIterator = nonBlankLines.iterator();
            while (nonBlankIterator.hasNext()) {
                String line = nonBlankIterator.next();
                int length = line.length();
                int indent = 0;
                // Counts leading whitespace characters up to the first visible one.
                while (true) {
                    if (indent >= length) {
                        indent = -1;
                        break;
                    }
                    char ch = line.charAt(indent);
                    if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                        break;
                    }
                    indent++;
                }
                if (indent == -1) {
                    indent = line.length();
                }
                indents.add(Integer.valueOf(indent));
            }
            // Takes the smallest indent. When every template line starts with 12 spaces, minIndent
            // is 12; with no non-blank lines it falls back to 0.
            Iterator<Integer> indentIterator = indents.iterator();
            Integer smallest;
            if (!indentIterator.hasNext()) {
                smallest = null;
            } else {
                smallest = indentIterator.next();
                while (indentIterator.hasNext()) {
                    Integer next = indentIterator.next();
                    if (smallest.compareTo(next) > 0) {
                        smallest = next;
                    }
                }
            }
            int minIndent = smallest != null ? smallest.intValue() : 0;
            List<String> trimmedLines = new ArrayList<>();
            int index = 0;
            for (String line : lines) {
                int nextIndex = index + 1;
                if (index >= 0) {
                    int lastIndex = lines.size() - 1;
                    boolean blankEdge = false;
                    // Only the first and last lines are dropped when blank; blank lines in between
                    // are kept as empty lines.
                    if (index == 0 || index == lastIndex) {
                        blankEdge = true;
                        for (int i = 0; i < line.length(); i++) {
                            char ch = line.charAt(i);
                            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                                blankEdge = false;
                                break;
                            }
                        }
                    }
                    String trimmed;
                    if (blankEdge) {
                        trimmed = null;
                    } else {
                        if (minIndent < 0) {
                            throw new IllegalArgumentException("Requested character count " + minIndent + " is less than zero.");
                        }
                        // Removes the common indent, never more than the line's length. For
                        // example, "            <p ...>" loses its 12 spaces and becomes "<p
                        // ...>".
                        trimmed = line.substring(Math.min(minIndent, line.length()));
                    }
                    if (trimmed != null) {
                        trimmedLines.add(trimmed);
                    }
                    index = nextIndex;
                } else {
                    throw new ArithmeticException("Index overflow has happened.");
                }
            }
            StringBuilder sb = new StringBuilder(template.length());
            int count = 0;
            // Lines are joined with LF only, whatever breaks the template had, and nothing is
            // added before or after.
            for (Object line : trimmedLines) {
                count++;
                if (count > 1) {
                    sb.append("\n");
                }
                if (line == null ? true : line instanceof CharSequence) {
                    sb.append((CharSequence) line);
                } else if (line instanceof Character) {
                    sb.append(((Character) line).charValue());
                } else {
                    sb.append(String.valueOf(line));
                }
            }
            String page = sb.toString();
            // The base URL places the error page on the site's origin, and the retry button
            // navigates to the built tab URL; the history URL is left null.
            webView.loadDataWithBaseURL(mainActivity.baseUrl + '/', page, "text/html", "utf-8", null);
        }
    }
}
