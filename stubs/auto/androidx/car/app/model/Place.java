// Stand-in for androidx.car.app.model.Place (Car App Library, not on Maven Central): a location
// that the host may mark on its map.
package androidx.car.app.model;

public final class Place {
    private final CarLocation mLocation;

    private Place(CarLocation location) {
        mLocation = location;
    }

    public static final class Builder {
        private final CarLocation mLocation;

        public Builder(CarLocation location) { mLocation = location; }

        public Place build() { return new Place(mLocation); }
    }
}
