/*
 * Wraps a native encoder behind the IFrameEncoder interface. configure stores the capture
 * rectangle and the handler and allocates one direct output buffer. encode passes each accepted
 * direct frame to the native encodeFrame call and gives the written bytes to the handler. reset
 * drops all of this state. The methods that touch state are synchronized, so calls on one instance
 * never interleave.
 */
package com.solrelio.weblinkserver;

import com.solrelio.weblink.core.frameencoding.IFrameEncodedHandler;
import com.solrelio.weblink.core.frameencoding.IFrameEncoder;

import java.nio.ByteBuffer;

public class FrameEncoderI420 implements IFrameEncoder {
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private IFrameEncodedHandler handler = null;
	private ByteBuffer outputBuffer = null;
	private boolean stopped = false;
	
	@Override
	public int getEncoderId() {
		return 10; 
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public synchronized boolean configure(int x, int y, int width, int height, String params, IFrameEncodedHandler handler) {
		this.x = x;
		this.y = y;
        this.width = width;
        this.height = height;
        this.handler = handler;
        stopped = false;
        
        if (handler != null) {
        	// Four bytes per pixel plus 4096 spare bytes, so 640x480 gives 1,228,800 + 4,096 =
        	// 1,232,896 bytes. No buffer is made without a handler, and configure then returns
        	// false.
        	int bufferSize = width * height * 4 + 4096;
        	outputBuffer = ByteBuffer.allocateDirect(bufferSize);
        }
        return (handler != null && outputBuffer != null);
	}

	@Override
	public synchronized boolean encode(int frameType, ByteBuffer frameData, boolean forceKeyFrame) {
 		// Only the frame types 4, 5 and 6 are handed to the native encoder
 		if (!stopped && frameData.isDirect() && handler != null && (frameType == 4
 				|| frameType == 5 || frameType == 6)) {
	        int encodedSize = encodeFrame(frameData, x, y, width, height, outputBuffer);        
	        // encodeFrame returns the number of bytes it wrote into outputBuffer. Zero or less
	        // sends nothing and returns false.
	        if (encodedSize > 0) {
	        	outputBuffer.position(0);
	        	outputBuffer.limit(encodedSize);
		        handler.onFrameEncoded(width, height, 1, outputBuffer);
		        return true;
	        }
        }
 		return false;
	}

	@Override
	public synchronized void reset() {
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		handler = null;
        outputBuffer = null;
        stopped = false;
	}
	    
    private native static int encodeFrame(ByteBuffer inputImage, int x, int y, int width, int height, ByteBuffer outputBuffer);
    
}
