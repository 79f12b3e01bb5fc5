// Stand-in for androidx.car.app.model.ForegroundCarColorSpan (Car App Library, not on Maven
// Central): colours a part of a text.
package androidx.car.app.model;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class ForegroundCarColorSpan extends CharacterStyle {
    private final CarColor mColor;

    private ForegroundCarColorSpan(CarColor color) {
        mColor = color;
    }

    public static ForegroundCarColorSpan create(CarColor color) {
        return new ForegroundCarColorSpan(color);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
