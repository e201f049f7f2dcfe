/*
 * A text to be split at the delimiters of spec, from startIndex on. A positive limit caps the
 * number of pieces, the last one taking the rest of the text; 0 means no cap.
 */
package k;

public final class DelimitedSequence {
    public final CharSequence input;
    public final int startIndex;
    public final int limit;
    public final DelimiterSpec spec;

    public DelimitedSequence(CharSequence input, int startIndex, int limit, DelimiterSpec spec) {
        this.input = input;
        this.startIndex = startIndex;
        this.limit = limit;
        this.spec = spec;
    }
}
