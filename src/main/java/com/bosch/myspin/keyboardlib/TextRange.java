/*
 * Mutable string with a from/to pair. Constructors that omit the bounds set both to -1, and the
 * no-argument constructor also leaves the string null.
 */
package com.bosch.myspin.keyboardlib;

public class TextRange {
    public TextRange() {
        this(null, -1, -1);
    }

    public TextRange(final String pString, final int pFrom,
                     final int pTo) {
        this.string = pString;
        this.from = pFrom;
        this.to = pTo;
    }

    public TextRange(final String pString) {
        this(pString, -1, -1);
    }

    public TextRange(final char[] pString) {
        this(new String(pString), -1, -1);
    }

    public String string;
    public int from;
    public int to;
}
