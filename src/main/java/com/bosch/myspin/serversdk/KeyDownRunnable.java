/*
 * Runnable that, when a handler runs it, sends its stored key event to the stored view on that
 * handler's thread.
 */
package com.bosch.myspin.serversdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * work to dispatch a key down event
 */
final class KeyDownRunnable implements Runnable {

    final View view;
    final KeyEvent event;

    KeyDownRunnable(View view, KeyEvent keyEvent) {
        this.view = view;
        event = keyEvent;
    }

    public void run() {
        view.dispatchKeyEvent(event);
    }
}
