/*
 * Transparent layout holding one centered, half-transparent text view that shows the configured
 * hidden hint text. The text stays invisible unless showHint finds the hint enabled.
 * updateOrientation reads the default display's rotation, then rotates and shifts the whole view
 * so that one of its edges lines up with a screen edge, given the view is centered in a
 * full-screen parent.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;
import com.bosch.myspin.serversdk.utils.Logger;

final class HiddenHintView extends RelativeLayout {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.UI;
    private final Display display;
    /**
     * Longer screen side in pixels, the base for the translations in updateOrientation.
     */
    private final int screenSize;
    @NonNull
    private final TextView hintText;

    HiddenHintView(final Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize = Math.max(metrics.heightPixels, metrics.widthPixels);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        // Keeps the text 30 dp from the sides and 20 dp from the top and bottom of this view.
        int horizontalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        int verticalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);

        hintText = new TextView(context);
        hintText.setTextColor(Color.WHITE);
        hintText.setAlpha(.5f);
        hintText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // Bottom gravity places the text at the bottom of its match-parent bounds, inside the
        // margins.
        hintText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        layoutParams.leftMargin = horizontalMarginPx;
        layoutParams.rightMargin = horizontalMarginPx;
        layoutParams.topMargin = verticalMarginPx;
        layoutParams.bottomMargin = verticalMarginPx;
        hintText.setLayoutParams(layoutParams);
        // Invisible until showHint is called with the hint enabled; no later call hides it again.
        hintText.setVisibility(View.INVISIBLE);
        addView(hintText);
    }

    /**
     * The typeface is applied even when the hint is disabled.
     */
    final void showHint(@NonNull final ConnectedScreenConfiguration msspConfiguration,
                        @NonNull final Typeface typeface) {
        hintText.setTypeface(typeface);
        if (msspConfiguration.isHiddenHintEnabled()) {
            hintText.setText(msspConfiguration.getHiddenHintText());
            hintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each case rotates opposite to the display rotation and shifts the view along one axis by
     * half the long screen side minus half its own height. With screenSize 1920 and height 900,
     * ROTATION_0 gives translationY 960 - 450 = 510, moving a view centered in a 1920-high parent
     * from top 510 to top 1020, so its bottom sits at 1920. Layout params must already be set, as
     * the ConnectedWindow constructor does; other rotation values change nothing.
     */
    final void updateOrientation() {
        Logger.logDebug(logComponent, "HiddenHintView/updateOrientation");
        int rotation = display.getRotation();
        Logger.logDebug(logComponent, "HiddenHintView/display rotation [displayRotation=" + rotation + "]");
        switch (rotation) {
            case Surface.ROTATION_0:
                setRotation(0);
                setTranslationY(0.5f * screenSize - 0.5f * getLayoutParams().height);
                setTranslationX(0);
                break;
            case Surface.ROTATION_90:
                setRotation(-90);
                setTranslationX(0.5f * screenSize - 0.5f * getLayoutParams().height);
                setTranslationY(0);
                break;
            case Surface.ROTATION_180:
                setRotation(180);
                setTranslationY(-0.5f * screenSize + 0.5f * getLayoutParams().height);
                setTranslationX(0);
                break;
            case Surface.ROTATION_270:
                setRotation(90);
                setTranslationX(-0.5f * screenSize + 0.5f * getLayoutParams().height);
                setTranslationY(0);
                break;
        }
    }
}
