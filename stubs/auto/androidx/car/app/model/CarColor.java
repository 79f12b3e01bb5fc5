// Stand-in for androidx.car.app.model.CarColor (Car App Library, not on Maven Central): a colour
// that the host picks for day and night.
package androidx.car.app.model;

public final class CarColor {
    public static final CarColor YELLOW = new CarColor();
}
