/*
 * Walks a DelimitedSequence and yields the range of each piece between delimiters, the delimiters
 * themselves left out. A text of n delimiters gives n + 1 pieces, empty ones included.
 */
package k;

import j.MatchRange;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SplitIterator implements Iterator<MatchRange> {
    public final DelimitedSequence sequence;
    private final String text;
    private int pieceStart;
    private int count;
    private boolean done;

    public SplitIterator(DelimitedSequence sequence) {
        this.sequence = sequence;
        this.text = sequence.input.toString();
        this.pieceStart = Math.min(Math.max(sequence.startIndex, 0), text.length());
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public MatchRange next() {
        if (done) throw new NoSuchElementException();
        int[] match = ++count == sequence.limit ? null : find(pieceStart);
        MatchRange range;
        if (match == null) {
            range = new MatchRange(pieceStart, text.length() - 1);
            done = true;
        } else {
            range = new MatchRange(pieceStart, match[0] - 1);
            pieceStart = match[0] + match[1];
        }
        return range;
    }

    /** Returns {index, length} of the nearest delimiter at or after from, or null if none. */
    private int[] find(int from) {
        for (int i = from; i < text.length(); i++) {
            for (String d : sequence.spec.delimiters) {
                if (text.regionMatches(sequence.spec.ignoreCase, i, d, 0, d.length())) {
                    return new int[]{i, d.length()};
                }
            }
        }
        return null;
    }
}
