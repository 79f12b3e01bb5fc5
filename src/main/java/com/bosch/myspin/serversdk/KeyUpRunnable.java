/*
 * Runnable that passes its stored key event to the stored view's dispatchKeyEvent when run,
 * without checking the event's action.
 */
package com.bosch.myspin.serversdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * work to dispatch a key up event
 */
final class KeyUpRunnable implements Runnable {

    final View view;
    final KeyEvent event;

    KeyUpRunnable(View view, KeyEvent keyEvent) {
        this.view = view;
        event = keyEvent;
    }

    public void run() {
        view.dispatchKeyEvent(event);
    }
}
