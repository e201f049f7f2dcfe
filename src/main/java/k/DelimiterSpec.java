/*
 * The delimiters a text is split at. At any position the first delimiter in list order that
 * matches there wins, so "\r\n" listed before "\r" keeps a CRLF break whole.
 */
package k;

import java.util.List;

public final class DelimiterSpec {
    public final List<String> delimiters;
    public final boolean ignoreCase;

    public DelimiterSpec(List<String> delimiters, boolean ignoreCase) {
        this.delimiters = delimiters;
        this.ignoreCase = ignoreCase;
    }
}
