package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.UiThread;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Dispatches quick up/down key events which are transmitted as click events
 */
@UiThread
final class KeyboardClickEventsDispatcher {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.Keyboard;

    /**
     * Minimum duration between key (number) clicks in milliseconds
     */
    private static final int MIN_KEYBOARD_CLICK_PAUSE_MS = 50;

    /**
     * Duration between key down and key up events
     */
    private static final int KEYBOARD_KEY_DOWN_TIME_MS = 200;

    /**
     * Timestamp in milliseconds (evenTime) of the last dispatched keyboard click(up/down) event cycle
     */
    private long lastClickTime = -1;
    private Handler handler;

    KeyboardClickEventsDispatcher() {
        // Posts to the main looper, so the view receives key events on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates and dispatches the complete keyboard click/up key event cycle starting to continue the previous cycle
     * at a minimum of {@link #MIN_KEYBOARD_CLICK_PAUSE_MS} distance and consisting of
     * a down key event immediately and a up key event a {@link #KEYBOARD_KEY_DOWN_TIME_MS} later.
     * @param view the view to send the key event cycle to
     * @param event the key click event
     */
    final void postClickEvent(View view, KeyEvent event) {
        // Only events with action 1011 are handled. All other events are dropped without logging.
        if (event.getAction() == 1011) {
            Logger.logDebug(logComponent, "KeyboardClickEventsDispatcher/postClickEvent");
            long eventTime = event.getEventTime();
            int keyCode = event.getKeyCode();
            int delay = 0;
            // Example: last key up at 1000 ms and an event at 1020 ms. The down is stamped 1050
            // and posted after 30 ms; the up is stamped 1250 and posted after 230 ms.
            if ((eventTime - lastClickTime) < MIN_KEYBOARD_CLICK_PAUSE_MS) {
                delay = (int) (lastClickTime + MIN_KEYBOARD_CLICK_PAUSE_MS - eventTime);
                eventTime = lastClickTime + MIN_KEYBOARD_CLICK_PAUSE_MS;
            }
            final KeyEvent keyDown = new KeyEvent(0L, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
            eventTime += KEYBOARD_KEY_DOWN_TIME_MS;
            final KeyEvent keyUp = new KeyEvent(0L, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
            // 1. post the key down event
            handler.postDelayed(new KeyDownRunnable(view, keyDown), delay);
            // 2. post the key up event
            handler.postDelayed(new KeyUpRunnable(view, keyUp), delay+KEYBOARD_KEY_DOWN_TIME_MS);
            // Stores the key up time, so the next pause is measured from the previous release.
            lastClickTime = eventTime;
        }
    }
}
