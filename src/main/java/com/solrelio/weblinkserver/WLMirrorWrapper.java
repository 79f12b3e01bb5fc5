/*
 * Keeps one SurfaceTexture and its Surface at the last requested size and hands them out through
 * getters that lock the instance, as setup does. startOverlay first disables the shared
 * WLMirrorLayer. It rebuilds the texture and surface only when a positive size differs, then
 * attaches the frame listener.
 */
package com.solrelio.weblinkserver;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.solrelio.mcs.logger.MCSLogger;

class WLMirrorWrapper implements IOverlay {
	private int width;
	private int height;
	private SurfaceTexture texture;
	private Surface surface;
	private Rect bounds;
	
	
	@Override
	public Rect getBounds() {
		synchronized(this) 
		{
			return bounds;
		}
	}

	@Override
	public SurfaceTexture getSurfaceTexture() {
		synchronized(this) 
		{
			return texture;
		}
	}
	
	
	public synchronized Surface getSurface()
	{
		return surface;
	}

	public void stopLayer() 	
	{
		synchronized(this)
		{
			WLMirrorLayer.getInstance().stop();
		}
	}

	public synchronized boolean startOverlay(int w, int h, SurfaceTexture.OnFrameAvailableListener listener) 
	{
		MCSLogger.log("WLMirrorWrapper", "mirror wrapper - starting overlay!");
		
		WLMirrorLayer.getInstance().setEnabled(false);

		// Rebuilding happens when either width or height differs from the current ones. Going from
		// 800x480 to 800x600 rebuilds the surface.
		boolean created = false;
		
		// has the size changed ?
		if(w > 0 && h > 0 && (width != w || height != h))
		{
			// yes - release old surface and texture
			if(surface != null)
			{
				MCSLogger.log("WLMirrorWrapper", "mirror wrapper - releasing surface!");
				surface.release();
				surface = null;
			}
			
			if(texture != null)
			{
				MCSLogger.log("WLMirrorWrapper", "mirror wrapper - releasing texture!");
				texture.release();
				texture = null;
			}
			
			// Width and height are stored only once a texture exists, so a failed creation makes
			// this call return false and the next call with the same size tries again.
			texture = WLServer.getInstance().createSurfaceTexture(w, h);
			
			if(texture != null)
			{	
				Surface s = new Surface(texture);
				try 
				{
					width = w;
					height = h;
					bounds = new Rect(0, 0, w, h);
					surface = s;
				} 
				catch (Exception e) 
				{
					MCSLogger.logError("WLMirrorWrapper", "Error creating view hierarchy", e);
				}
			}
			else
			{
				MCSLogger.log("WLMirrorWrapper", "texture not created");
			}
		}
		
		// The listener is set even when the size is unchanged, so a repeated call replaces it on
		// the existing texture.
		if(texture != null)
			texture.setOnFrameAvailableListener(listener);
		
		created = surface != null;
		
		return created;
	}
}
