// Stand-in for androidx.car.app.model.CarIcon (Car App Library, not on Maven Central): an image, or
// the host's error icon.
package androidx.car.app.model;

import androidx.core.graphics.drawable.IconCompat;

public final class CarIcon {
    public static final CarIcon ERROR = new CarIcon(null);
    private final IconCompat mIcon;

    private CarIcon(IconCompat icon) {
        mIcon = icon;
    }

    public static final class Builder {
        private final IconCompat mIcon;

        public Builder(IconCompat icon) { mIcon = icon; }

        public CarIcon build() { return new CarIcon(mIcon); }
    }
}
