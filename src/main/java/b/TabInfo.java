/*
 * One entry of the bottom tab row: the label shown to the user and the portal path its WebView
 * loads.
 */
package b;

public final class TabInfo {
    public final String label;
    public final String path;

    public TabInfo(String label, String path) {
        this.label = label;
        this.path = path;
    }
}
