/*
 * Callback receiving one encoded frame with its number, flags, size and data.
 */
package com.solrelio.weblink.core.frameencoding;

import java.nio.ByteBuffer;

public interface IFrameEncodedHandler
{
	void onFrameEncoded(int frameNum, int flags, int frameSize, ByteBuffer frame);
}
