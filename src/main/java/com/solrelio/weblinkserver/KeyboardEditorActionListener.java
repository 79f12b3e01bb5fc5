/*
 * When the editor action fires, takes the text from the presentation's keyboard field, clears and
 * hides the field, and then sends that text to the page through the keyboard watcher by hand.
 */
package com.solrelio.weblinkserver;

import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

class KeyboardEditorActionListener implements TextView.OnEditorActionListener {
	
	WLWebVideoPresentation presentation;

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		
        String stringToSend = presentation.keyboardEditText.getText().toString();
        // The watcher is detached first so that clearing the field does not send an empty string
        // to the page. It is reattached after the manual send.
        presentation.keyboardEditText.removeTextChangedListener(presentation.keyboardTextWatcher);
        presentation.keyboardEditText.setText("");
        presentation.keyboardEditText.setVisibility(View.GONE);

        SpannableStringBuilder sb = new SpannableStringBuilder(stringToSend);
        presentation.keyboardTextWatcher.afterTextChanged(sb);
        presentation.keyboardEditText.addTextChangedListener(presentation.keyboardTextWatcher); 
        
        return false;
	}


}
