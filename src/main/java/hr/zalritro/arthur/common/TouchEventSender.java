/*
 * Converts Android input for the native engine. The static shouldHandleKey first asks Plugins
 * whether a key is allowed and then refuses volume and media keys. sendTouchEvent copies up to
 * five pointers of a MotionEvent into reusable instance arrays, scales the coordinates to fixed
 * point and builds a bit mask of the pointers still down. It then passes everything to
 * Natives.touchEvent. Because the arrays are reused across calls, one instance must not be used
 * from two threads at once.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.MotionEvent;

import hr.zalritro.arthur.common.plugins.Plugins;

/**
 * Simple helper that encapsulates touch information
 */
public class TouchEventSender {

    /**
     * Returns false both for keys Plugins disallows and for the listed volume and media keys;
     * every other key returns true.
     */
    public static boolean shouldHandleKey(int keyCode) {
        if (!Plugins.getInstance().isAllowed(keyCode)) {
            return false;
        }
        switch (keyCode) {
            // Volume and media keys are left to their default handlers
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
            case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                return false;
        }
        return true;
    }

    /**
     * Scratch arrays reused on every event; only the first count entries are filled, and later
     * slots keep values from earlier events.
     */
    final long[] pointerIds = new long[5];
    final int[] pointerX = new int[5];
    final int[] pointerY = new int[5];

    public TouchEventSender() {
    }

    /**
     * Send touch event to the engine.
     *
     * @param screenHandle Pointer to the screen
     * @param event        Android touch event origin
     * @return true if event was handled
     */
    public boolean sendTouchEvent(long screenHandle, MotionEvent event) {
        boolean bAddPointers = true;
        int actionIndex = -1;

        int type = event.getActionMasked();
        // On the final up or a cancel no pointer counts as down, so the mask stays 0 even though
        // positions are still sent.
        if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_CANCEL) {
            bAddPointers = false;
        } else if (type == MotionEvent.ACTION_POINTER_UP) {
            // Only the pointer at this index is leaving; it is left out of the mask below while
            // the others stay down.
            actionIndex = event.getActionIndex();
        }

        int count = event.getPointerCount();
        // Pointers beyond the fifth are dropped to fit the fixed-size arrays.
        if (count > 5) {
            count = 5;
        }

        int downPointerMask = 0;
        for (int i = 0; i < count; i++) {
            pointerIds[i] = event.getPointerId(i);
            // Coordinates become fixed point with 8 fractional bits, truncated by the cast: x =
            // 12.5 becomes 256 * 12.5 = 3200.
            pointerX[i] = (int) (256 * event.getX(i));
            pointerY[i] = (int) (256 * event.getY(i));

            // Add it if requested and not up action point
            if (bAddPointers) {
                // Example: with three pointers and pointer 1 lifting (actionIndex 1) the mask is
                // 0b101 = 5; a move keeps actionIndex -1, so all three bits are set and the mask
                // is 7.
                if (i != actionIndex)
                    downPointerMask |= (1 << i);
            }
        }
        Natives.touchEvent(screenHandle, event.getEventTime(), count, pointerIds, pointerX, pointerY, downPointerMask);
        // The event is always reported as handled, whatever the native side does with it.
        return true;
    }

}
