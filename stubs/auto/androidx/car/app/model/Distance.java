// Stand-in for androidx.car.app.model.Distance (Car App Library, not on Maven Central): a distance
// as shown, with its unit.
package androidx.car.app.model;

public final class Distance {
    public static final int UNIT_METERS = 1;
    public static final int UNIT_KILOMETERS = 2;
    public static final int UNIT_KILOMETERS_P1 = 3;
    public static final int UNIT_MILES = 4;
    public static final int UNIT_MILES_P1 = 5;
    public static final int UNIT_FEET = 6;
    public static final int UNIT_YARDS = 7;

    private final double mDisplayDistance;
    private final int mDisplayUnit;

    private Distance(double displayDistance, int displayUnit) {
        mDisplayDistance = displayDistance;
        mDisplayUnit = displayUnit;
    }

    /**
     * A negative displayDistance is kept here, unlike the library, whose create throws
     * IllegalArgumentException.
     */
    public static Distance create(double displayDistance, int displayUnit) {
        return new Distance(displayDistance, displayUnit);
    }

    public double getDisplayDistance() { return mDisplayDistance; }

    public int getDisplayUnit() { return mDisplayUnit; }
}
