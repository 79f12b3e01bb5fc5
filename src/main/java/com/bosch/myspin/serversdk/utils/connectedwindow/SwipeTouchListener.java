/*
 * Touch listener for the overlay that lets a gesture detector handle each event first. When the
 * detector leaves an up or cancel event unconsumed, the listener decides whether the swipe unlocks
 * or snaps back, using the overlay scroll along the axis that matches the display rotation.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.bosch.myspin.serversdk.utils.Logger;

final class SwipeTouchListener implements View.OnTouchListener {
    final SwipeableOverlay overlay;
    final GestureDetector gestureDetector;

    SwipeTouchListener(SwipeableOverlay overlay, GestureDetector gestureDetector) {
        this.overlay = overlay;
        this.gestureDetector = gestureDetector;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The detector's result is also the return value, so unconsumed events are reported as not
        // handled.
        boolean consumed = gestureDetector.onTouchEvent(event);

        // Lifting outside the icon view always snaps back, whatever the scroll distance.
        if (!consumed && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                && !SwipeableOverlay.isTouchInside(overlay, overlay.iconView, (int)event.getRawX(), (int)event.getRawY())) {
            overlay.swipeBackToLockedMode();
        } else if (!consumed && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
            float distance;
            int rotation = overlay.display.getRotation();
            Logger.logDebug(SwipeableOverlay.logComponent, "SwipeableOverlay/onTouch/display rotation [displayRotation=" + rotation + "]");
            // Rotations 0 and 180 measure along Y, and 90 and 270 along X; an unknown rotation
            // gives distance 0 and so a snap back.
            switch (rotation) {
                case Surface.ROTATION_180:
                    distance = overlay.getScrollY();
                    break;
                case Surface.ROTATION_270:
                    distance = overlay.getScrollX();
                    break;
                case Surface.ROTATION_90:
                    distance = overlay.getScrollX();
                    break;
                case Surface.ROTATION_0:
                    distance = overlay.getScrollY();
                    break;
                default:
                    distance = 0.0f;
                    break;
            }
            // The sign is ignored, so either direction counts: with screenSize 1000, a scroll of
            // -600 gives 600 > 500 and unlocks, while 400 snaps back.
            if (Math.abs(distance) > 0.5 * overlay.screenSize) {
                SwipeableOverlay.swipeAwayAndUnlock(overlay, 0.0f);
            } else {
                overlay.swipeBackToLockedMode();
            }
        }
        return consumed;
    }
}
