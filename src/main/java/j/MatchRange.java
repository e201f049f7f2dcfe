/*
 * A range of character positions, both ends inclusive; an empty range has end == start - 1.
 */
package j;

public final class MatchRange {
    public final int start;
    public final int end;

    public MatchRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
