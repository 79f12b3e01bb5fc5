/*
 * Final class with no members; it cannot be subclassed.
 */
package com.solrelio.wrapped.weblink.core.frameencoding;

public final class EncoderUtils
{
}
