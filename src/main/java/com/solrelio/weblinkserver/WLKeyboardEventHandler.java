/*
 * Callback contract for forwarded key events and for notices that the keyboard is shown or hidden.
 */
package com.solrelio.weblinkserver;

import android.view.KeyEvent;

interface WLKeyboardEventHandler 
{
	public void onKeyEvent(KeyEvent e);
	void onKeyboardShow();
	void onKeyboardHide();
}
