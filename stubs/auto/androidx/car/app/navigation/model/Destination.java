// Stand-in for androidx.car.app.navigation.model.Destination (Car App Library, not on Maven
// Central): a trip's destination.
package androidx.car.app.navigation.model;

public final class Destination {
    private CharSequence mName;
    private CharSequence mAddress;

    public CharSequence getName() { return mName; }

    public static final class Builder {
        private final Destination mDestination = new Destination();

        public Builder setName(CharSequence name) { mDestination.mName = name; return this; }

        public Builder setAddress(CharSequence address) { mDestination.mAddress = address; return this; }

        public Destination build() { return mDestination; }
    }
}
