/*
 * Animator listener that, when an overlay animation ends, reports its interaction to the
 * ConnectedWindow callback: touch down, swipe away or swipe back. Start, cancel and repeat are
 * ignored, and any other interaction type does nothing.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.animation.Animator;

final class InteractionAnimationListener implements Animator.AnimatorListener {
    /**
     * Cast to ConnectedWindow in onAnimationEnd, so the callback has to be a ConnectedWindow.
     */
    final SwipeableOverlay.InteractionListener callback;
    final SwipeableOverlay.InteractionType interaction;

    InteractionAnimationListener(SwipeableOverlay.InteractionType interaction,
                                 SwipeableOverlay.InteractionListener callback) {
        this.interaction = interaction;
        this.callback = callback;
    }

    @Override
    public final void onAnimationStart(Animator anim) {
    }

    @Override
    public final void onAnimationEnd(Animator anim) {
        switch (interaction) {
            case TOUCHED_DOWN:
                ((ConnectedWindow)callback).onTouchedDown();
                break;
            case SWIPED_AWAY:
                ((ConnectedWindow)callback).onSwipedAway();
                break;
            case SWIPED_BACK:
                ((ConnectedWindow)callback).onSwipedBack();
                break;
        }
    }

    @Override
    public final void onAnimationCancel(Animator anim) {
    }

    @Override
    public final void onAnimationRepeat(Animator anim) {
    }
}
