/*
 * Immutable int pair in which 0 means absent.
 */
package app.navigation;

public class IntPair {
    public final int first, second;

    public IntPair(final int first, final int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Fills a zero second from a nonzero first: create(5, 0) gives (5, 5), while create(0, 3)
     * stays (0, 3).
     */
    public static IntPair create(final int first, final int second) {
        if (first == 0) {
            return new IntPair(first, second);
        }
        return new IntPair(first, (second == 0) ? first : second);
    }

    public boolean hasFirst() {
        return first != 0;
    }
}
