/*
 * Pluggable frame encoder contract; FrameEncoderFactory picks the implementation with the lowest
 * getCost, and startEncoding supplies stream settings plus an IFrameEncodedHandler.
 */
package com.solrelio.weblink.core.frameencoding;

import java.nio.ByteBuffer;

public interface IFrameEncoder
{
	int getType();
	
	int getCost();
	
	boolean startEncoding(
			int nFrameWidth, int nFrameHeight, 
			   int nTargetFps, int nTargetBitrateKB, 
			   String strProfile, IFrameEncodedHandler handler);

	boolean encodeFrame(int nFrameNum, ByteBuffer mainBuffer, boolean bHighPriority);

	void release();
}
