/*
 * View handler for IWLNotDrawable views that has no effect: the constructor ignores its argument,
 * draw2 leaves the canvas untouched, and release only calls an empty destroy.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.graphics.Canvas;

import com.solrelio.wrapped.weblink.sdk.widgets.IWLNotDrawable;

class NotDrawableViewHandler implements WEBLINK.IViewHandler  
{
    public NotDrawableViewHandler(IWLNotDrawable view)
    {
    }
    

	@Override
    public void release()
    {
        destroy();
    }
    
    @Override
	public void pause()
	{
	}
	
	public synchronized void destroy() 
	{
	}

	@Override
	public void draw2(Canvas canvas, float scaleX, float scaleY,
			int offsetX, int offsetY, float viewHierarchyScaleX, float viewHierarchyScaleY) 
	{
	}

}
