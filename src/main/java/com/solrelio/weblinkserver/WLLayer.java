package com.solrelio.weblinkserver;

import java.nio.ByteBuffer;

/**
 * This interface defines a common layer functionality for all types of layers.
 *
 */

public interface WLLayer 
{	
	/**
	 * Returns the layer bounds in screen coordinates.
	 * 
 	 * @return The layer's bounds in screen coordinates.
 	 * 
	 */
	public abstract WLRect getBounds();
	
	/**
	 * Checks if the layer is ready for use.
	 * 
	 * @return true if the layer is in ready state, false otherwise.
	 */
	public abstract boolean isReady();
	
	/**
	 * Passes one frame in buffer together with its width, height and orientation. The buffer
	 * layout is left to the implementation.
	 */
	public abstract void updateFrame(ByteBuffer buffer, int width, int height, int orientation);
}
