/*
 * Full-screen black layer holding the centered OverlayContentView and, when disconnect is
 * configured, a phone-mode icon with a message near one screen edge that the user drags to dismiss
 * the layer. Touches pass through SwipeTouchListener to a GestureDetector whose listener scrolls
 * the whole layer along an axis chosen by display rotation: onDown tests the icon area, onScroll
 * follows the finger, and onFling calls swipeAwayAndUnlock when the drag is fast and long enough.
 * swipeBackToLockedMode animates the scroll back to zero. Both animations report their outcome to
 * the listener through InteractionAnimationListener, and updateOrientation rotates and places the
 * children for the current rotation.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Overlay view responsible to display disconnecting icon and the message of the connected screen
 */
final class SwipeableOverlay extends RelativeLayout {
    static final Logger.LogComponent
            logComponent = Logger.LogComponent.UI;
    @NonNull
    private final OverlayContentView overlayContent;
    @Nullable
    View iconView;
    @Nullable
    private TextView messageView;
    /**
     * Queried on every gesture and animation, so axis and sign always follow the rotation at that
     * moment.
     */
    final Display display;
    /**
     * Longer screen side in pixels: the scroll target of swipe away, the base of durations, and
     * the base of the 20% fling threshold.
     */
    final int screenSize;
    /** Flag indicating if the touch is active */
    volatile boolean touchActive;
    @NonNull
    private final Context context;
    private final int iconSize;
    @NonNull
    private final RelativeLayout backdrop;
    @Nullable
    InteractionListener listener;

    /**
     * The latest down event seen by onDown, stored whether or not it fell inside the icon area.
     */
    @Nullable
    MotionEvent lastEvent;

    /**
     * Listener to be notified of any relevant interaction
     */
    interface InteractionListener {
    }

    /**
     * Creates the overlay with its black backdrop and the centered content view
     *
     * @param context The context to be used, normally application
     */
    SwipeableOverlay(@NonNull final Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection ConstantConditions
        display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // 45 dp in pixels; sizes the icon and the message height and sets their distance from the
        // edge in updateOrientation.
        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics);
        screenSize = Math.max(metrics.heightPixels, metrics.widthPixels);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        // The backdrop holds content, icon and message, so scrolling this overlay moves them all
        // together.
        backdrop = new RelativeLayout(context);
        backdrop.setLayoutParams(params);
        backdrop.setBackgroundColor(Color.BLACK);
        overlayContent = new OverlayContentView(context);
        final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Centered, so translations set by OverlayPositioner are offsets from the middle of the
        // backdrop.
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        overlayContent.setLayoutParams(contentParams);

        backdrop.addView(overlayContent);
        addView(backdrop);
    }

    /**
     * Fades in the phone mode icon and message and dims the texts
     */
    final void fadeIn() {
        // Icon and message exist only after configure in disconnect mode; the text dimming below
        // applies either way. One animation instance drives both views so they fade in step.
        if (iconView != null && messageView != null) {
            final AlphaAnimation iconMessageFadeAnimation = new AlphaAnimation(0, 1);
            iconMessageFadeAnimation.setDuration(1500);
            iconMessageFadeAnimation.setFillAfter(true);
            iconView.startAnimation(iconMessageFadeAnimation);
            messageView.startAnimation(iconMessageFadeAnimation);
        }
        overlayContent.dimText();
    }

    final void startAnimationLoop() {
        overlayContent.startBlinking();
    }

    final void stopAnimationLoop() {
        overlayContent.stopBlinking();
    }

    /**
     * Takes the view's hit rect in parent coordinates, grows it by 150 px left, right and top and
     * 45 px at the bottom (pixels, not dp), then shifts it by the parent's screen location so raw
     * event coordinates can be compared. A hit rect spanning x 100..235 with the parent at x 0
     * accepts raw x from -50 up to, but not including, 385.
     */
    final boolean isTouchInside(final View view, final int x, final int y) {

        final View parent = (View) view.getParent();
        final int[] coordinates = new int[2];
        final Rect touchEnableArea = new Rect();
        final int touchEnabledAreaOffset = 150;
        view.getHitRect(touchEnableArea);
        touchEnableArea.left -= touchEnabledAreaOffset;
        touchEnableArea.right += touchEnabledAreaOffset;
        touchEnableArea.top -= touchEnabledAreaOffset;
        touchEnableArea.bottom += 45;
        parent.getLocationOnScreen(coordinates);
        touchEnableArea.offset(coordinates[0], coordinates[1]);

        return touchEnableArea.contains(x, y);
    }

    /**
     * Clears touchActive, then animates the scroll back to 0 on the rotation's axis, with a
     * duration based on how far the layer has moved. Rotations 180 and 270 negate the scroll
     * because onScroll only ever sets negative values there. An unknown rotation returns with no
     * animation and no listener call.
     */
    final void swipeBackToLockedMode() {
        Logger.logDebug(logComponent, "SwipeableOverlay/swipeBackToLockedMode");
        touchActive = false;
        ObjectAnimator moveAnim = null;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                moveAnim = ObjectAnimator.ofInt(this, "scrollY", new int[] {0});
                moveAnim.setDuration(computeSwipeDuration(getScrollY(), false, 0));
                moveAnim.addUpdateListener(new SnapBackListener(this, AnimationAxis.Y));
                break;
            case Surface.ROTATION_90:
                moveAnim = ObjectAnimator.ofInt(this, "scrollX", new int[] {0});
                moveAnim.setDuration(computeSwipeDuration(getScrollX(), false, 0));
                moveAnim.addUpdateListener(new SnapBackListener(this, AnimationAxis.X));
                break;
            case Surface.ROTATION_180:
                moveAnim = ObjectAnimator.ofInt(this, "scrollY", new int[] {0});
                moveAnim.setDuration(computeSwipeDuration(-getScrollY(), false, 0));
                moveAnim.addUpdateListener(new SnapBackListener(this, AnimationAxis.Y));
                break;
            case Surface.ROTATION_270:
                moveAnim = ObjectAnimator.ofInt(this, "scrollX", new int[] {0});
                moveAnim.setDuration(computeSwipeDuration(-getScrollX(), false, 0));
                moveAnim.addUpdateListener(new SnapBackListener(this, AnimationAxis.X));
                break;
            default:
        }
        if (moveAnim == null) {
            return;
        }
        // The listener is attached only once an animation exists, so the outcome is reported only
        // after a snap back actually starts.
        moveAnim.addListener(new InteractionAnimationListener(InteractionType.SWIPED_BACK, listener));
        moveAnim.start();
    }

    /**
     * Rotates content, icon and message to match the display rotation, mapping ROTATION_90 to -90
     * degrees and ROTATION_270 to 90 degrees, then moves icon and message toward one edge. Views
     * not yet created are null and are skipped.
     */
    final void updateOrientation() {
        Logger.logDebug(logComponent, "SwipeableOverlay/updateOrientation");
        final View[] views = new View[] {overlayContent, iconView, messageView};
        Logger.logDebug(logComponent, "SwipeableOverlay/updateViewsRotation");
        final int displayRotation = display.getRotation();
        Logger.logDebug(logComponent, "SwipeableOverlay/display rotation [displayRotation=" + displayRotation + "]");
        switch (displayRotation) {
            case Surface.ROTATION_0:
                rotateViews(0, views);
                break;
            case Surface.ROTATION_90:
                rotateViews(-90, views);
                break;
            case Surface.ROTATION_180:
                rotateViews(180, views);
                break;
            case Surface.ROTATION_270:
                rotateViews(90, views);
                break;
            default:
        }
        final int newDisplayRotation = display.getRotation();
        Logger.logDebug(logComponent, "SwipeableOverlay/display rotation [displayRotation=" + newDisplayRotation + "]");
        if (iconView != null) {
            switch (newDisplayRotation) {
                case Surface.ROTATION_0:
                    // Icon and message are centered in the backdrop, so these translations push
                    // them toward an edge: with screenSize 1920 and iconSize 135 px, the icon
                    // moves 960 - 202.5 = 757.5 px and the message 960 - 67.5 = 892.5 px, one icon
                    // size farther out.
                    iconView.setTranslationY(screenSize * 0.5F - iconSize * 1.5F);
                    iconView.setTranslationX(0);
                    break;
                case Surface.ROTATION_90:
                    iconView.setTranslationX(screenSize * 0.5F - iconSize * 1.5F);
                    iconView.setTranslationY(0);
                    break;
                case Surface.ROTATION_180:
                    iconView.setTranslationY((-screenSize * 0.5F) + (iconSize * 1.5F));
                    iconView.setTranslationX(0);
                    break;
                case Surface.ROTATION_270:
                    iconView.setTranslationX((-screenSize * 0.5F) + (iconSize * 1.5F));
                    iconView.setTranslationY(0);
                    break;
                default:
            }
        }
        if (messageView != null) {
            switch (newDisplayRotation) {
                case Surface.ROTATION_0:
                    messageView.setTranslationY(screenSize * 0.5F - iconSize * 0.5F);
                    messageView.setTranslationX(0);
                    break;
                case Surface.ROTATION_90:
                    messageView.setTranslationX(screenSize * 0.5F - iconSize * 0.5F);
                    messageView.setTranslationY(0);
                    break;
                case Surface.ROTATION_180:
                    messageView.setTranslationY((-screenSize * 0.5F) + (iconSize * 0.5F));
                    messageView.setTranslationX(0);
                    break;
                case Surface.ROTATION_270:
                    messageView.setTranslationX((-screenSize * 0.5F) + (iconSize * 0.5F));
                    messageView.setTranslationY(0);
                    break;
                default:
            }
        }
    }

    static void swipeAwayAndUnlock(SwipeableOverlay mOverlay, float velocity) {
        Logger.logDebug(logComponent, "SwipeableOverlay/swipeAwayAndUnlock");
        // The touch listener is removed first so no further gesture moves the layer during the
        // exit animation.
        mOverlay.setOnTouchListener(null);
        ObjectAnimator moveAnim = null;
        switch (mOverlay.display.getRotation()) {
            case Surface.ROTATION_0:
                // The target is a full screenSize of scroll on the rotation's axis, negative for
                // 180 and 270, so the layer leaves the screen in the direction it was dragged.
                moveAnim = ObjectAnimator.ofInt(mOverlay, "scrollY", new int[] {mOverlay.screenSize});
                moveAnim.setDuration(mOverlay.computeSwipeDuration(mOverlay.getScrollY(), true, velocity));
                break;
            case Surface.ROTATION_90:
                moveAnim = ObjectAnimator.ofInt(mOverlay, "scrollX", new int[] {mOverlay.screenSize});
                moveAnim.setDuration(mOverlay.computeSwipeDuration(mOverlay.getScrollX(), true, velocity));
                break;
            case Surface.ROTATION_180:
                moveAnim = ObjectAnimator.ofInt(mOverlay, "scrollY", new int[] {-mOverlay.screenSize});
                moveAnim.setDuration(mOverlay.computeSwipeDuration(-mOverlay.getScrollY(), true, velocity));
                break;
            case Surface.ROTATION_270:
                moveAnim = ObjectAnimator.ofInt(mOverlay, "scrollX", new int[] {-mOverlay.screenSize});
                moveAnim.setDuration(mOverlay.computeSwipeDuration(-mOverlay.getScrollX(), true, velocity));
                break;
            default:
        }
        if (moveAnim != null) {
            // Only a started animation is reported, as SWIPED_AWAY.
            moveAnim.addListener(new InteractionAnimationListener(InteractionType.SWIPED_AWAY, mOverlay.listener));
            moveAnim.start();
        }
    }

    private void rotateViews(final float viewRotation, final View... views) {
        for (final View view : views) {
            // Icon and message are null unless configure created them.
            if (view != null) {
                view.setRotation(viewRotation);
            }
        }
    }

    /**
     * Kind of user interaction reported to the listener
     */
    @Keep
    enum InteractionType {
        TOUCHED_DOWN,
        SWIPED_AWAY,
        SWIPED_BACK
    }

    /**
     * Represents the axis of the swipe animation
     */
    @Keep
    enum AnimationAxis {
        X,
        Y
    }

    final void setSubtitle(@Nullable final String subtitleText) {
        // Forwards to the content column, whose own show flag from configure still decides
        // visibility.
        overlayContent.setSubtitle(subtitleText);
    }

    /**
     * Fades out the phone mode icon and message and brightens the texts
     */
    final void fadeOut(final boolean immediately) {
        if (iconView != null && messageView != null) {
            final AlphaAnimation iconMessageFadeAnimation = new AlphaAnimation(1, 0);
            // With immediately set, a zero duration hides both views at once; fill-after keeps
            // them at alpha 0 after the fade.
            iconMessageFadeAnimation.setDuration(immediately ? 0 : 1500);
            iconMessageFadeAnimation.setFillAfter(true);
            iconView.startAnimation(iconMessageFadeAnimation);
            messageView.startAnimation(iconMessageFadeAnimation);
        }
        overlayContent.brightenText();
    }

    /**
     * Configure the overlay UI
     *
     * @param configuration The new {@link ConnectedScreenConfiguration} to be used, must not be {@code null}
     * @param subtitleText A Informational text to be displayed
     * @param interactionListener The new overlay listener to be used
     */
    final void configure(
            @NonNull final ConnectedScreenConfiguration configuration,
            @Nullable final String subtitleText,
            @NonNull final InteractionListener interactionListener,
            @NonNull final Typeface mediumTypeface
    ) {
        // Stored first because the gesture callbacks and animation listeners read it; onDown casts
        // it to ConnectedWindow, so it must be one once gestures arrive.
        listener = interactionListener;
        overlayContent.configure(configuration, subtitleText, mediumTypeface);

        // Icon, message and swipe handling exist only when disconnect is enabled and both an icon
        // view and a change-to-phone-mode text are configured; otherwise no touch listener is set
        // and the overlay takes no swipe.
        if (configuration.isDisconnectEnabled() && configuration.getPhoneModeIconView() != null
                && configuration.getChangeToPhoneModeText() != null) {
            final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
                    iconSize,
                    iconSize
            );
            // Both icon and message start centered; updateOrientation moves them to the edge for
            // the current rotation.
            iconLayoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
            iconView = configuration.getPhoneModeIconView().apply(context.getApplicationContext(), backdrop);
            iconView.setLayoutParams(iconLayoutParams);
            backdrop.addView(iconView);

            // Create and configure message text view.
            final RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    iconSize
            );
            textLayoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
            messageView = new TextView(context);
            messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            messageView.setGravity(Gravity.CENTER);
            messageView.setLayoutParams(textLayoutParams);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            messageView.setTypeface(mediumTypeface);
            messageView.setText(configuration.getChangeToPhoneModeText());
            backdrop.addView(messageView);
            final GestureDetector gestureDetector = new GestureDetector(context, gestureListener);
            // Touches reach gestureListener through SwipeTouchListener, which wraps this detector.
            setOnTouchListener(new SwipeTouchListener(this, gestureDetector));
        }
    }

    /**
     * Without a usable velocity (snapping back, or swiping away with velocity <= 0), factor is the
     * fraction of screenSize still to travel, and the duration is (3 - 2f)·√f·300 ms: f = 0.25
     * gives 2.5 × 0.5 × 300 = 375 ms, f = 1 gives 300 ms, f = 0 gives 0. Swiping away with a
     * velocity gives 300 - v × 50 / 3600 ms clamped to 50..300: 3600 px/s gives 250 ms, and 21600
     * px/s or more gives 50 ms.
     */
    private int computeSwipeDuration(
            final int distanceMoved,
            final boolean isSwipingAway,
            final float velocityPixelsPerSecond
    ) {
        final double swipeDurationMillis;
        if (!isSwipingAway || velocityPixelsPerSecond <= 0.0f) {
            double factor = ((double) distanceMoved) / screenSize;
            if (isSwipingAway) {
                // For a swipe away, the distance already moved is turned into the part remaining
                // to screenSize.
                factor = 1.0f - factor;
            }
            swipeDurationMillis = (3.0 - factor * 2.0) * Math.sqrt(factor) * 300.0;
        } else {
            swipeDurationMillis = Math.min(Math.max(50.0,
                    300 + (double) (-50f / 3600f) * velocityPixelsPerSecond), 300.0);
        }
        return (int) swipeDurationMillis;
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // iconView is non-null here, because this listener is only installed when configure
            // created the icon.
            if (isTouchInside(SwipeableOverlay.this.iconView, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                ((ConnectedWindow) listener).onTouchedDown();
                touchActive = true;
                lastEvent = motionEvent;
                return true;
            } else {
                ((ConnectedWindow) listener).onTouchReleased();
                // Both branches mark the touch active and keep the event; only a down inside the
                // icon area is reported as handled to the detector.
                touchActive = true;
                lastEvent = motionEvent;
                return false;
            }
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            float distance = 0;
            int displayRotation = display.getRotation();
            // Down position minus current position, so moving up or left gives positive values; in
            // rotation 0, a down at y 1800 with the finger now at 1500 scrolls the layer up by 300
            // px.
            final float absoluteX = motionEvent.getRawX() - motionEvent2.getRawX();
            final float absoluteY = motionEvent.getRawY() - motionEvent2.getRawY();
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    // Clamping stops the layer from scrolling opposite to the dismiss direction;
                    // 180 and 270 keep only the negative side instead.
                    distance = Math.max(absoluteY, 0);
                    setScrollY((int) distance);
                    break;
                case Surface.ROTATION_90:
                    distance = Math.max(absoluteX, 0);
                    setScrollX((int) distance);
                    break;
                case Surface.ROTATION_180:
                    distance = Math.min(absoluteY, 0);
                    setScrollY((int) distance);
                    break;
                case Surface.ROTATION_270:
                    distance = Math.min(absoluteX, 0);
                    setScrollX((int) distance);
            }
            // Returning false leaves the event unconsumed for the detector even though the scroll
            // was applied.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            float distance = 0;
            float speed = 0;
            int displayRotation = display.getRotation();
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    // Current minus down position, clamped to zero or below, so only motion toward
                    // the dismiss direction counts; speed is the fling velocity on that same axis
                    // in px/s.
                    distance = Math.min(0, motionEvent2.getRawY() - motionEvent.getRawY());
                    speed = Math.abs(v2);
                    break;
                case Surface.ROTATION_90:
                    distance = Math.min(0, motionEvent2.getRawX() - motionEvent.getRawX());
                    speed = Math.abs(v);
                    break;
                case Surface.ROTATION_180:
                    distance = Math.min(0, motionEvent.getRawY() - motionEvent2.getRawY());
                    speed = Math.abs(v2);
                    break;
                case Surface.ROTATION_270:
                    distance = Math.min(0, motionEvent.getRawX() - motionEvent2.getRawX());
                    speed = Math.abs(v);
            }
            // With screenSize 1920 a swipe away needs more than 384 px of travel and over 3000
            // px/s; otherwise nothing is started here and false is returned.
            final boolean swipeAway = distance < 0 && speed > 3000 && Math.abs(distance) > screenSize * 0.2;
            if (swipeAway) {
                swipeAwayAndUnlock(SwipeableOverlay.this, speed);
                return true;
            }
            return false;
        }
    };
}
