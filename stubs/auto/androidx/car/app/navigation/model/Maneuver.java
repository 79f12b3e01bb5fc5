// Stand-in for androidx.car.app.navigation.model.Maneuver (Car App Library, not on Maven Central):
// the kind of turn, its icon and its roundabout exit. The types are the library's numbers; the
// stand-in does not check them.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarIcon;

public final class Maneuver {
    private final int mType;
    private CarIcon mIcon;
    private int mRoundaboutExitNumber;
    private int mRoundaboutExitAngle;

    private Maneuver(int type) {
        mType = type;
    }

    public int getType() { return mType; }

    public static final class Builder {
        private final Maneuver mManeuver;

        public Builder(int type) { mManeuver = new Maneuver(type); }

        public Builder setIcon(CarIcon icon) { mManeuver.mIcon = icon; return this; }

        public Builder setRoundaboutExitNumber(int number) { mManeuver.mRoundaboutExitNumber = number; return this; }

        public Builder setRoundaboutExitAngle(int angle) { mManeuver.mRoundaboutExitAngle = angle; return this; }

        public Maneuver build() { return mManeuver; }
    }
}
