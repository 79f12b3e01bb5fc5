/*
 * Mutable pair of public ints; the no-argument constructor leaves both zero.
 */
package com.bosch.myspin.keyboardlib;

public class IntPair
{
    public IntPair() { }

    public IntPair(final int x, final int y) {
        this.first = x;
        this.second = y;
    }

    public int first;
    public int second;
}
