/*
 * Interface with no methods, used as the handler type passed to IFrameEncoder.encode.
 */
package com.solrelio.wrapped.weblink.core.frameencoding;

public interface IFrameEncodedHandler
{
}
