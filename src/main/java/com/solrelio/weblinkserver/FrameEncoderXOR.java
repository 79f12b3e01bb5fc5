/*
 * Wraps a native encoder that keeps a reference frame between calls and emits either key frames or
 * frames relative to that reference. configure parses the option string, fixes the key-frame
 * interval and allocates the output and reference buffers. encode requests a key frame when forced
 * or when its countdown reaches zero. It then reads the frame kind from the first output byte and
 * hands the result to the handler.
 */
package com.solrelio.weblinkserver;

import com.solrelio.weblink.core.frameencoding.EncoderUtils;
import com.solrelio.weblink.core.frameencoding.IFrameEncodedHandler;
import com.solrelio.weblink.core.frameencoding.IFrameEncoder;

import java.nio.ByteBuffer;
import java.util.Map;

public class FrameEncoderXOR implements IFrameEncoder {
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private IFrameEncodedHandler handler = null;
	private ByteBuffer outputBuffer = null;
	private ByteBuffer referenceBuffer = null;
	private int maxKeyFrameInterval = 0;
	private int framesSinceKeyFrame = 0;
	private boolean stopped = false;

	@Override
	public int getEncoderId() {
		return 9;
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public synchronized boolean configure(int x, int y, int width, int height, String options, IFrameEncodedHandler handler) {

		Map<String, String> optionsMap = EncoderUtils.parseParameters(options);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.handler = handler;
        stopped = false;

		maxKeyFrameInterval = EncoderUtils.getIntParameter(optionsMap, "maxKeyFrameInterval", 30);
		// Clamped to at least 1 so the modulo in encode never divides by zero.
		maxKeyFrameInterval = Math.max(1, maxKeyFrameInterval);
		framesSinceKeyFrame = 0;
		
		if (handler != null) {
        	int bufferSize = width * height * 3;
			// Both buffers hold half of width*height*3 plus 4096, so 640x480 gives 460,800 + 4,096
			// = 464,896 bytes each.
			outputBuffer = ByteBuffer.allocateDirect(bufferSize / 2 + 4096);
			referenceBuffer = ByteBuffer.allocateDirect(bufferSize / 2 + 4096);
        }
        return (handler != null && outputBuffer != null && referenceBuffer != null);
	}

	@Override
	public synchronized boolean encode(int frameType, ByteBuffer frameData, boolean forceKeyFrame) {
		// Only the frame types 4, 5 and 6 are handed to the native encoder
		if (!stopped && frameData.isDirect() && handler != null && (frameType == 4
				|| frameType == 5 || frameType == 6)) {
			int encodedSize = encodeFrame(frameData, x, y, width, height, forceKeyFrame || framesSinceKeyFrame == 0, referenceBuffer, outputBuffer);
			if (encodedSize > 0) {
				// Byte 0 of the output equal to 1 marks a key frame, whatever was requested, and
				// the countdown follows this byte rather than the request.
				boolean isKey = outputBuffer.get(0) == 1;
				if(isKey) {
					// framesSinceKeyFrame counts down. With interval 30, a key frame sets it to 29
					// and each later frame lowers it by one: (29 + 29) % 30 = 28, and so on. After
					// 29 such frames it reaches 0, so the next call requests a key frame.
					framesSinceKeyFrame = maxKeyFrameInterval - 1;
				}
				else {
					framesSinceKeyFrame = (framesSinceKeyFrame + maxKeyFrameInterval - 1) % maxKeyFrameInterval;
				}
				outputBuffer.position(0);
				outputBuffer.limit(encodedSize);
				handler.onFrameEncoded(width, height, 4, outputBuffer);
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
		framesSinceKeyFrame = 0;
		maxKeyFrameInterval = 0;
		handler = null;
        outputBuffer = null;
		referenceBuffer = null;
        stopped = false;
	}

	private native static int encodeFrame(ByteBuffer inputImage, int x, int y, int width, int height, boolean forceKeyFrame, ByteBuffer referenceBuffer, ByteBuffer outputBuffer);
}
