/*
 * Update listener for the overlay's snap-back animation that gives control back to the user as
 * soon as a new touch starts.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.animation.ValueAnimator;

final class SnapBackListener implements ValueAnimator.AnimatorUpdateListener {
    final SwipeableOverlay overlay;
    final SwipeableOverlay.AnimationAxis axis;

    SnapBackListener(SwipeableOverlay overlay, SwipeableOverlay.AnimationAxis axis) {
        this.overlay = overlay;
        this.axis = axis;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // On the first frame with an active touch, it cancels the animation and resets the scroll
        // on its axis to 0, the locked position. The window then reschedules dimming through
        // onSwipedBack, and the last touch event is replayed so the gesture continues from there.
        if (overlay.touchActive) {
            animation.cancel();
            if (axis == SwipeableOverlay.AnimationAxis.X) {
                overlay.setScrollX(0);
            } else {
                overlay.setScrollY(0);
            }
            ((ConnectedWindow)overlay.listener).onSwipedBack();
            if (overlay.lastEvent != null) {
                overlay.onTouchEvent(overlay.lastEvent);
            }
        }
    }
}
