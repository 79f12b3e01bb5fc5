/*
 * Forwards edits to the page: after each change it posts to the helper's handler, which sends
 * Enter key events when the text ends in a newline and otherwise the whole text.
 */
package com.solrelio.wrapped.weblink.sdk.webview;

import android.text.Editable;
import android.text.TextWatcher;

class JSHelperTextWatcher implements TextWatcher {
    WLWebViewHelper.JSHelper helper;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // The editable is read when the posted runnable runs, not at the moment the change
        // happened.
        helper.handler.post(new Runnable() {
            @Override
            public void run() {
                // A trailing newline means the user pressed Enter
                if (editable.toString().length() != 0 && editable.toString().charAt(editable.toString().length() - 1) == '\n') {
                    helper.sendEnterKey();
                } else {
                    String text = editable.toString();
                    helper.sendKeyboardText(text);
                }
            }
        });
    }
}
