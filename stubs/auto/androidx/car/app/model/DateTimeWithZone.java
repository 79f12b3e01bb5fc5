// Stand-in for androidx.car.app.model.DateTimeWithZone (Car App Library, not on Maven Central): a
// moment and its time zone.
package androidx.car.app.model;

import java.util.TimeZone;

public final class DateTimeWithZone {
    private final long mTimeSinceEpochMillis;
    private final TimeZone mZone;

    private DateTimeWithZone(long timeSinceEpochMillis, TimeZone zone) {
        mTimeSinceEpochMillis = timeSinceEpochMillis;
        mZone = zone;
    }

    public static DateTimeWithZone create(long timeSinceEpochMillis, TimeZone zone) {
        return new DateTimeWithZone(timeSinceEpochMillis, zone);
    }
}
