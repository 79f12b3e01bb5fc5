/*
 * Runs when the blink fade out ends: it picks a random translation for the content column within
 * the screen space the column leaves free, applies it, and starts the fade in animation it was
 * given. Sizes come from the content's fields, and the axis mapping from the current screen
 * orientation.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.content.res.Configuration;
import android.view.animation.Animation;

/**
 * Moves the faded out overlay content to a random position and fades it in again
 */
final class OverlayPositioner implements Animation.AnimationListener {

    final OverlayContentView content;
    final Animation animation;

    OverlayPositioner(final OverlayContentView content, final Animation animation) {
        this.content = content;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(final android.view.animation.Animation animation) {
        // not used
    }

    @Override
    public void onAnimationEnd(final android.view.animation.Animation animation) {
        // Free space per axis: short side minus content width, and long side minus content height
        // and offsetY, each also minus padding on both sides. For example, a 1080 px short side,
        // 540 px wide content and 30 px padding give 1080 - 540 - 60 = 480.
        final int widthAvailable = content.shortSide - content.getWidth()
                - content.padding * 2;
        final int heightAvailable = content.longSide - content.getHeight()
                - content.offsetY * 1 - content.padding * 2;
        final boolean portraitScreen =
                content.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int attempts = 0;
        boolean movedEnough;
        int newTranslationX;
        int newTranslationY;

        // If half the free space on either axis is no larger than touchSlop, a move beyond
        // touchSlop may be impossible, so the first draw is accepted.
        final boolean enoughSpaceLeftOnLongSideToRandomize =
                heightAvailable / 2 - content.touchSlop > 0 &&
                        widthAvailable / 2 - content.touchSlop > 0;
        do {
            attempts++;

            // At least 1, because nextInt needs a positive bound even when no space is free.
            int maxOffsetY = Math.max(1, heightAvailable / 2);
            int maxOffsetX = Math.max(1, widthAvailable / 2);

            if (portraitScreen) {
                // With 480 free px and 30 px padding, the offset 0..239 minus 240 plus 30 gives a
                // translation from -210 to 29 px.
                newTranslationY = (int) (OverlayContentView.randomOffset(content, maxOffsetY) - heightAvailable / 2.0)
                        + content.padding;
                newTranslationX = (int) (OverlayContentView.randomOffset(content, maxOffsetX) - widthAvailable / 2.0)
                        + content.padding;
            } else {
                // In landscape the long side is horizontal
                newTranslationY = (int) (OverlayContentView.randomOffset(content, maxOffsetX) - widthAvailable / 2.0)
                        + content.padding;
                newTranslationX = (int) (OverlayContentView.randomOffset(content, maxOffsetY) - heightAvailable / 2.0)
                        + content.padding;
            }
            // Draws again until the new spot differs from the current translation by more than
            // touchSlop on either axis; attempts > 10 caps this at 11 draws.
            movedEnough = !enoughSpaceLeftOnLongSideToRandomize || attempts > 10
                    || Math.abs(newTranslationX - content.getTranslationX()) > content.touchSlop
                    || Math.abs(newTranslationY - content.getTranslationY()) > content.touchSlop;
        } while (!movedEnough);

        content.setTranslationX(newTranslationX);
        content.setTranslationY(newTranslationY);
        // Starting the fade in last makes the column reappear already at its new place.
        content.startAnimation(this.animation);
    }

    @Override
    public void onAnimationRepeat(final android.view.animation.Animation animation) {
        // not used
    }
}
