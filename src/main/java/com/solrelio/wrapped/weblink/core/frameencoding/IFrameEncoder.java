/*
 * Encoder contract: encode returns a boolean, and FrameEncoderFactory compares getPriority values
 * to choose between encoders.
 */
package com.solrelio.wrapped.weblink.core.frameencoding;

public interface IFrameEncoder
{
    public boolean encode(int width, int height,
            int fullWidth, int fullHeight, String screenShotDirectory,
            IFrameEncodedHandler encodedHandler);
    
    public int getType();
    
    public int getPriority();
    
    public void reset();
}
