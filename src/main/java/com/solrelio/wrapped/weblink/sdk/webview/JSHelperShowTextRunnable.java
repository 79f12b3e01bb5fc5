/*
 * Attaches the native field to WEBLINK as keyboard input, shows it, fills it with the given text
 * and places the cursor at the end.
 */
package com.solrelio.wrapped.weblink.sdk.webview;

import android.view.View;

import com.solrelio.wrapped.weblink.sdk.WEBLINK;

class JSHelperShowTextRunnable implements Runnable {
    WLWebViewHelper.JSHelper helper;
    String text;

    @Override
    public void run() {
        WEBLINK.getInstance().attachKeyboardInput(helper.input, false);
        helper.input.setVisibility(View.VISIBLE);
        helper.input.setText(text);
        helper.input.setSelection(text.length());
    }
}
