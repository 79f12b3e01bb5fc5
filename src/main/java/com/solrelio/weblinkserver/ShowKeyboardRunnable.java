/*
 * Puts the given text into the presentation's keyboard field, moves the cursor to its end, then
 * shows and focuses the field and asks the input method manager to display the soft keyboard. It
 * does nothing if either the field or the text is null.
 */
package com.solrelio.weblinkserver;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solrelio.mcs.logger.MCSLogger;

class ShowKeyboardRunnable implements Runnable {
	
	String text;
	WLWebVideoPresentation presentation;

	@Override
	public void run() {
		if(presentation.keyboardEditText == null || text == null){
			return;
		}

		presentation.keyboardEditText.setText(text);
		presentation.keyboardEditText.setSelection(text.length());
		presentation.keyboardEditText.setVisibility(View.VISIBLE);
		// showSoftInput acts on the focused view, so focus is requested first. Both results are
		// only logged.
		final boolean focusRequested = presentation.keyboardEditText.requestFocus();
		InputMethodManager imm;
		imm = (InputMethodManager) presentation.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		final boolean keyboardShown = imm.showSoftInput(presentation.keyboardEditText, InputMethodManager.SHOW_IMPLICIT);
		MCSLogger.log("WebVideoPresentation", "isFocusRequested: " + focusRequested + ", isShown:" + keyboardShown);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }
}
