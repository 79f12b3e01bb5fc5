// Stand-in for androidx.car.app.model.DurationSpan (Car App Library, not on Maven Central): marks
// text that the host replaces by a duration.
package androidx.car.app.model;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class DurationSpan extends CharacterStyle {
    private final long mDurationSeconds;

    private DurationSpan(long durationSeconds) {
        mDurationSeconds = durationSeconds;
    }

    public static DurationSpan create(long durationSeconds) {
        return new DurationSpan(durationSeconds);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
