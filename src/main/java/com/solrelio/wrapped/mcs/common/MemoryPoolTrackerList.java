/*
 * Pairs a public tracker reference with a public int count, starting at null and zero.
 */
package com.solrelio.wrapped.mcs.common;

public class MemoryPoolTrackerList {
    public MemoryPoolTracker tracker = null;
    public int               count   = 0;

}
