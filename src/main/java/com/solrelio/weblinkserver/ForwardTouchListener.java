/*
 * Hands each touch on its view to the presentation's forwardTouchEvent and returns true, so the
 * touch counts as consumed.
 */
package com.solrelio.weblinkserver;

import android.view.MotionEvent;
import android.view.View;

class ForwardTouchListener implements View.OnTouchListener {
	
	

	WLWebVideoPresentation presentation;
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		presentation.forwardTouchEvent(view, event);
		return true;
	}
}
