// Stand-in for androidx.car.app.model.Metadata (Car App Library, not on Maven Central): the place
// that a row stands for.
package androidx.car.app.model;

public final class Metadata {
    private Place mPlace;

    public static final class Builder {
        private final Metadata mMetadata = new Metadata();

        public Builder setPlace(Place place) { mMetadata.mPlace = place; return this; }

        public Metadata build() { return mMetadata; }
    }
}
