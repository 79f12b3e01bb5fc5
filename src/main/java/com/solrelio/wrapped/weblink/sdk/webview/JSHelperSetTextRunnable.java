/*
 * Replaces the native field's text, moves the cursor to its end and hands the field to
 * WLMirrorMode; does nothing while no field exists.
 */
package com.solrelio.wrapped.weblink.sdk.webview;

import com.solrelio.wrapped.weblink.sdk.WLMirrorMode;

class JSHelperSetTextRunnable implements Runnable {
    WLWebViewHelper.JSHelper helper;
    String text;

    @Override
    public void run() {
        if (helper.input != null) {
            helper.input.setText(text);
            helper.input.setSelection(text.length());
            WLMirrorMode.getInstance().updateKeyboardInput(helper.input);
        }
    }
}
