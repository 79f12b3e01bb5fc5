/*
 * Declares an empty public type that has no fields or methods.
 */
package com.solrelio.wrapped.mcs.common;

public class MemoryPoolTracker {
}
