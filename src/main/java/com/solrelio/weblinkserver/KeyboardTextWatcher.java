/*
 * Mirrors the keyboard field into the page's chosen input. After each change the whole text is
 * posted to the presentation's handler, which calls WebLink.setKeyboardText with the text escaped
 * as a single-quoted JavaScript string. The before-change and on-change callbacks do nothing.
 */
package com.solrelio.weblinkserver;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

class KeyboardTextWatcher implements TextWatcher {
	
	
	
	public void sendText(final String text) {
		WLWebVideoPresentation presentation = KeyboardTextWatcher.this.presentation;
		Handler handler = presentation.handler;
		// The presentation builds this handler on the main looper, so loadUrl runs there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				KeyboardTextWatcher.this.presentation.webView.loadUrl(
						"javascript:WebLink.setKeyboardText('" +
								KeyboardTextWatcher.this.presentation.escapeForJavaScript(text) +
								"')");
			}
		});
	}
	
	
	WLWebVideoPresentation presentation;
	

	@Override
	public void afterTextChanged(Editable editable) {
		sendText(editable.toString());
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}


}
