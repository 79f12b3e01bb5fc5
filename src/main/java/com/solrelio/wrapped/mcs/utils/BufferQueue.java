/*
 * Declares a class with no fields or methods.
 */
package com.solrelio.wrapped.mcs.utils;

public class BufferQueue {
}
