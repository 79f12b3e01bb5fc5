package com.solrelio.weblinkserver;

import android.view.MotionEvent;

/**
 * Implemented by views that handle mouse events received from the client.
 *
 */
public interface WLMouseEventHandler 
{
	/**
	 * 
	 * Invoked when a mouse event is received from the client.
	 * 
	 * @param e - the motion event
	 * @return true if the event was handled, false otherwise
	 * 
	 */
	public boolean onMouseEvent(MotionEvent e);
	
}
