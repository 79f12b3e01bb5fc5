/*
 * Compares two session ID buffers by full content with Arrays.equals and ignores the size
 * argument.
 */
package com.solrelio.wrapped.weblink.core;

import java.util.Arrays;

class ArraysSessionIdComparator implements WLConnectionManager.SessionIdComparatorDelegate {
    @Override
    public boolean compare(byte[] buffer1, byte[] buffer2, long size) {
        return Arrays.equals(buffer1, buffer2);
    }
}
