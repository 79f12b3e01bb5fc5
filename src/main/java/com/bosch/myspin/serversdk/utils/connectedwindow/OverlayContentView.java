/*
 * Builds the vertical column of texts shown on the connected screen: a white title, a subtitle and
 * a footer, plus a status view that configure inserts between the subtitle and the footer. The
 * constructor derives every size from the display metrics once. configure then applies the
 * configuration, shrinks the title to fit its width, and decides whether the subtitle shows and
 * whether the column blinks. While blinking, blinkRunnable re-posts itself every ten seconds and
 * fades the column out, and OverlayPositioner then moves it and fades it back in. The positioner
 * reads longSide, shortSide, padding, touchSlop and offsetY, and draws its random offsets through
 * randomOffset.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.ImageProvider;

import java.util.Random;

/**
 * Class for the area of the overlay in which the animating texts are displayed
 */
@MainThread
final class OverlayContentView extends LinearLayout {

    /**
     * Gray used for the subtitle and footer at construction and by dimText; the title stays white
     * whichever of dimText or brightenText runs.
     */
    private static final int DIM_TEXT_COLOR = Color.argb(255, 77, 77, 77);

    private static final int LIGHT_TEXT_COLOR = Color.argb(255, 100, 100, 100);

    /**
     * One generator per view, reached by OverlayPositioner through randomOffset, so every
     * reposition of this view draws from the same sequence.
     */
    private final Random random = new Random();

    /**
     * Kept because the title fitting in configure and countLines convert dp values to pixels with
     * it after construction.
     */
    final DisplayMetrics metrics;

    /**
     * Set from the configuration's phone mode flag in configure; when false, a run of
     * blinkRunnable neither animates nor re-posts itself, so any pending loop ends there.
     */
    private boolean blinking;

    /**
     * Set in configure just before configure calls setSubtitle, so the first subtitle update
     * already sees the configured value.
     */
    private boolean showSubtitle;

    /**
     * Scratch paint reused for all title measurements; configure copies the title's paint into it,
     * and countLines overwrites its text size on every call.
     */
    private final TextPaint textPaint;

    /**
     * Runnable for text blink animation
     */
    @NonNull
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run while blinking fades out over 1500 ms; when that ends, OverlayPositioner
            // moves the view and starts the 1500 ms fade in. Fill-after on both keeps the view
            // hidden between the two animations and visible after the fade in.
            if (blinking) {
                final Animation alphaAnimIn = new AlphaAnimation(0, 1);
                alphaAnimIn.setFillAfter(true);
                alphaAnimIn.setDuration(1500);

                final Animation alphaAnimOut = new AlphaAnimation(1, 0);
                alphaAnimOut.setDuration(1500);
                alphaAnimOut.setFillAfter(true);

                alphaAnimOut.setAnimationListener(new OverlayPositioner(OverlayContentView.this, alphaAnimIn));

                OverlayContentView.this.startAnimation(alphaAnimOut);
                // Re-posting from the runnable itself keeps a fixed 10 s period measured from the
                // start of each fade out, independent of the animations.
                postDelayed(this, 10000);
            }
        }
    };

    /**
     * Longer screen side in pixels whatever the orientation; OverlayPositioner uses it, with
     * shortSide, as the bound for free space.
     */
    final int longSide;

    final int shortSide;

    /**
     * 100 dp of space along the long side that OverlayPositioner leaves free; configure sets it to
     * 0 when disconnect is not enabled.
     */
    int offsetY;

    final int padding;

    /**
     * 20 dp; a reposition must move farther than this on one axis unless there is too little room
     * to do so.
     */
    final int touchSlop;

    private final int contentWidth;

    private final int spacing;

    @NonNull
    private final TextView titleView;

    @NonNull
    private final TextView subtitleView;

    @NonNull
    private final TextView footerView;

    OverlayContentView(@NonNull final Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);
        metrics = context.getResources().getDisplayMetrics();
        textPaint = new TextPaint();
        longSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        shortSide = Math.min(metrics.heightPixels, metrics.widthPixels);
        offsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
        final int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, metrics);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        // Half the short side, capped at 220 dp: on 1080x1920 at density 3 this is min(540, 660) =
        // 540 px, at density 2 it is min(540, 440) = 440 px.
        contentWidth = Math.min((int) (shortSide * 0.5f), maxWidth);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        final int VERTICAL_MARGIN_5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        // The three text views share this one params object, so each is contentWidth wide,
        // centered, with a 5 dp bottom margin; the title fitting reads this width back.
        LinearLayout.LayoutParams paramsMessage = new LinearLayout.LayoutParams(
                contentWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        paramsMessage.setMargins(0, 0, 0, VERTICAL_MARGIN_5);
        paramsMessage.gravity = Gravity.CENTER;

        titleView = new TextView(context);
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.setLayoutParams(paramsMessage);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        // 25 dp is only the starting size; configure may shrink the title down to 17 dp.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

        subtitleView = new TextView(context);
        subtitleView.setBackgroundColor(Color.TRANSPARENT);
        subtitleView.setLayoutParams(paramsMessage);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextColor(DIM_TEXT_COLOR);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        footerView = new TextView(context);
        footerView.setBackgroundColor(Color.TRANSPARENT);
        footerView.setLayoutParams(paramsMessage);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(DIM_TEXT_COLOR);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        // Child order is title, subtitle, footer; configure inserts the status view at index 2,
        // which places it between the subtitle and the footer.
        addView(titleView);
        addView(subtitleView);
        addView(footerView);
    }

    /**
     * Applies one configuration to the column. Each call inserts another status view, and once
     * offsetY has been zeroed a later call cannot restore it.
     */
    void configure(
            @NonNull final ConnectedScreenConfiguration configuration,
            @Nullable final String subtitleText,
            @NonNull final Typeface mediumTypeface
    ) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(contentWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final View statusView;
        // A configured status view is built with the application context and this view as parent
        // and keeps a wrap-content height; the default image instead gets a contentWidth square.
        if (configuration.getStatusView() != null) {
            statusView = configuration.getStatusView().apply(getContext().getApplicationContext(), this);
        } else {
            // Default status image when no status view is configured.
            statusView = new ImageView(getContext());
            ((ImageView) statusView).setImageDrawable(
                    new BitmapDrawable(
                            getContext().getResources(),
                            ImageProvider.getBitmap(getContext().getResources().getDisplayMetrics(), 0))
            );
            ((ImageView) statusView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layoutParams.width = contentWidth;
            layoutParams.height = contentWidth;
        }

        // The status view gets spacing above and below, separating it from the subtitle and
        // footer.
        layoutParams.setMargins(0, spacing, 0, spacing);
        statusView.setLayoutParams(layoutParams);
        addView(statusView, 2);

        // Typefaces are set before the title is measured below, so the size fit uses the medium
        // typeface.
        titleView.setTypeface(mediumTypeface);
        subtitleView.setTypeface(mediumTypeface);
        footerView.setTypeface(mediumTypeface);

        blinking = configuration.isPhoneModeEnabled();
        // With disconnect enabled the 100 dp reserve stays; otherwise the positioner may use the
        // whole long side.
        offsetY = configuration.isDisconnectEnabled() ? offsetY : 0;

        showSubtitle = configuration.isShowStatusBar();
        // A null or empty title is cleared and skips sizing, so the title keeps the size it
        // already had.
        if (configuration.getTitle() == null || configuration.getTitle().isEmpty()) {
            titleView.setText("");
        } else {
            titleView.setText(configuration.getTitle());

            final TextView title = titleView;
            final float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, metrics);
            final float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    17, metrics);
            final ViewGroup.LayoutParams params = title.getLayoutParams();
            final int availableWidth = params.width;

            // WRAP_CONTENT and MATCH_PARENT are negative constants, so fitting runs only for a
            // real pixel width such as contentWidth.
            if (availableWidth > 0) {
                CharSequence text = title.getText();
                final TransformationMethod method = title.getTransformationMethod();
                if (method != null) {
                    // Measures the text as the transformation method would display it, since that
                    // can change its length.
                    text = method.getTransformation(text, title);
                }
                float candidateTextSize = maxTextSize;
                // Copying the title's paint first gives the measurement the title's typeface and
                // flags; only the size is then overridden.
                textPaint.set(title.getPaint());

                textPaint.setTextSize(candidateTextSize);
                final float candidateTextWidth = textPaint.measureText(text, 0, text.length());
                // Fitting starts only when the 25 dp text is wider than the available width or
                // countLines reports more than one line; otherwise the title is set to the full 25
                // dp.
                if (candidateTextWidth > availableWidth || countLines(title, availableWidth, metrics) > 1) {
                    int dp = 25;
                    candidateTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                            metrics);
                    // Steps down 1 dp at a time while the text still wraps at the layout width,
                    // stopping at 17 dp; a title that still wraps at 17 dp is shown at 17 dp on
                    // several lines.
                    while (countLines(title, candidateTextSize, metrics) > 1 && dp > 17) {
                        --dp;
                        candidateTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                                metrics);
                    }
                    candidateTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                            metrics);
                }

                // Keeps the final size at or above 17 dp in pixels whatever path was taken above.
                if (candidateTextSize < minTextSize) {
                    candidateTextSize = minTextSize;
                }
                // The size is already in pixels, so it is applied as px to avoid scaling it by
                // density a second time.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, candidateTextSize);
            }
        }
        // The configuration's subtitle goes to the footer view; the subtitleText argument is what
        // feeds the subtitle view, through setSubtitle.
        if (configuration.getSubtitle() == null || configuration.getSubtitle().isEmpty()) {
            footerView.setText("");
        } else {
            footerView.setText(configuration.getSubtitle());
        }
        setSubtitle(subtitleText);
    }

    /**
     * Wraps the view's untransformed text into a StaticLayout at the view's layout params width,
     * with textSize taken as pixels (the PX conversion returns it unchanged), and returns the line
     * count.
     */
    private int countLines(final TextView textView, final float textSize, final DisplayMetrics metrics) {
        CharSequence text = textView.getText();
        final int width = textView.getLayoutParams().width;
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                textSize,
                metrics)
        );
        final StaticLayout layout = new StaticLayout(text, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getLineCount();
    }

    void startBlinking() {
        // Removing first keeps a single pending chain however often this is called; the first fade
        // then starts 10 s later.
        removeCallbacks(blinkRunnable);
        postDelayed(blinkRunnable, 10000);
    }

    void stopBlinking() {
        // Only drops the pending run; a fade out already playing still ends, and its positioner
        // still moves the view and fades it back in.
        removeCallbacks(blinkRunnable);
    }

    /**
     * @see SwipeableOverlay#setSubtitle(String)
     */
    void setSubtitle(final String subtitle) {
        // Shown only when the configuration enabled it and the text is non-null; an empty string
        // still shows the view, while GONE frees its space so the column shrinks.
        if (showSubtitle && subtitle != null) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(GONE);
            subtitleView.setText("");
        }
    }

    void dimText() {
        subtitleView.setTextColor(DIM_TEXT_COLOR);
        footerView.setTextColor(DIM_TEXT_COLOR);
    }

    /**
     * Lets OverlayPositioner draw from the private generator; returns 0 to max - 1, and max must
     * be positive or nextInt throws.
     */
    static int randomOffset(final OverlayContentView overlayContentView, final int max) {
        return overlayContentView.random.nextInt(max);
    }

    void brightenText() {
        subtitleView.setTextColor(LIGHT_TEXT_COLOR);
        footerView.setTextColor(LIGHT_TEXT_COLOR);
    }
}
