// Stand-in for androidx.car.app.model.CarLocation (Car App Library, not on Maven Central): a
// latitude and longitude.
package androidx.car.app.model;

public final class CarLocation {
    private final double mLatitude, mLongitude;

    private CarLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public static CarLocation create(double latitude, double longitude) {
        return new CarLocation(latitude, longitude);
    }
}
