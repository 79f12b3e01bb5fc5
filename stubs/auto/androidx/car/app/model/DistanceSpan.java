// Stand-in for androidx.car.app.model.DistanceSpan (Car App Library, not on Maven Central): marks
// text that the host replaces by a distance.
package androidx.car.app.model;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class DistanceSpan extends CharacterStyle {
    private final Distance mDistance;

    private DistanceSpan(Distance distance) {
        mDistance = distance;
    }

    public static DistanceSpan create(Distance distance) {
        return new DistanceSpan(distance);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
