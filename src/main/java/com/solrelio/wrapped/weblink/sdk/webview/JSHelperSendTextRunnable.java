/*
 * Finishes native text entry: sends the field's current text to the page through the helper, hides
 * the field, then tells WEBLINK input is hidden.
 */
package com.solrelio.wrapped.weblink.sdk.webview;

import android.view.View;

import com.solrelio.wrapped.weblink.sdk.WEBLINK;

class JSHelperSendTextRunnable implements Runnable {
    WLWebViewHelper.JSHelper helper;

    @Override
    public void run() {
        String text = helper.input.getText().toString();
        helper.sendKeyboardText(text);
        helper.input.setVisibility(View.INVISIBLE);
        WEBLINK.getInstance().onKeyboardInputHidden();
    }
}
