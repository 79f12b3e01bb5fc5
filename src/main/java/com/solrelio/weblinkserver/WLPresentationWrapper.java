/*
 * Sizes a SurfaceTexture and Surface like the mirror wrapper, and also renders a virtual display
 * into that surface so its frames reach the texture. startOverlay rebuilds everything only when a
 * positive size changes. showOnDisplay then drops any previous virtual display and creates one at
 * the new size, reporting it to WLServer only in mode 2, while a release is always reported.
 */
package com.solrelio.weblinkserver;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import com.solrelio.mcs.logger.MCSLogger;

class WLPresentationWrapper implements IOverlay
{
	private int width;
	private int height;
	private SurfaceTexture texture;
	private Surface surface;
	private Rect bounds;

	private VirtualDisplay virtualDisplay = null;
	private int displayId = -1;

	private boolean showOnDisplay(Surface surface)
	{
		releaseDisplay();

		DisplayManager m = (DisplayManager)WLServerApp.getAppContext().getSystemService(Context.DISPLAY_SERVICE);

		virtualDisplay = m.createVirtualDisplay("WEBLINK", width, height, 160, surface, 0);
 
		if(virtualDisplay != null)
		{
			int mode = WLServerApp.getMode();
			Display pd = virtualDisplay.getDisplay();

			// displayId keeps this value after releaseDisplay, until another display is created.
			displayId = pd.getDisplayId();
			// mode 2: the display is used as an extended screen
			if(mode == 2)
			{
				WLServer.getInstance().onDisplayCreated(pd);
			}
		}		

		return virtualDisplay != null;
	}
	
	/**
	 * Notifies WLServer with the display before releasing it, then clears the field, so a second
	 * call does nothing.
	 */
	private void releaseDisplay()
	{
		if(virtualDisplay != null)
		{
			MCSLogger.log("WLPresentationWrapper", "releaseDisplay!");

			WLServer.getInstance().onDisplayReleased(virtualDisplay.getDisplay());

			virtualDisplay.release();
			virtualDisplay = null;
		}
	}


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
	
	VirtualDisplay getVirtualDisplay()
	{
		return virtualDisplay;
	}

	int getDisplayId()
	{
		return displayId;
	}
	
	public void stopOverlay() 	
	{
	}

	public synchronized boolean startOverlay(int w, int h, SurfaceTexture.OnFrameAvailableListener listener) 
	{
		MCSLogger.log("WLPresentationWrapper", "presentation wrapper - starting overlay!");
		
		boolean created = false;
		
		// has the size changed ?
		if(w > 0 && h > 0 && (width != w || height != h))
		{
			// yes - release old surface and texture
			if(surface != null)
			{
				surface.release();
				surface = null;
			}
			
			if(texture != null)
			{
				texture.release();
				texture = null;
			}
			
			// Width and height change only after a texture exists, so a failed creation returns
			// false and the next call with the same size tries again.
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

					texture.setOnFrameAvailableListener(listener);		
					showOnDisplay(surface);
				} 
				catch (Exception e) 
				{
					MCSLogger.logError("WLPresentationWrapper", "Error creating view hierarchy", e);
				}
			}
			else
			{
				MCSLogger.log("WLPresentationWrapper", "texture not created");
			}
		}

		// Re-attaches the listener when the size is unchanged, so a repeated call replaces it on
		// the existing texture.
		if(texture != null)
			texture.setOnFrameAvailableListener(listener);	

		created = surface != null;

		return created;
	}


}
