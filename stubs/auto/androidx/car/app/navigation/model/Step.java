// Stand-in for androidx.car.app.navigation.model.Step (Car App Library, not on Maven Central): one
// maneuver of a route with its cue, road and lanes.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarIcon;

import java.util.ArrayList;
import java.util.List;

public final class Step {
    private final CharSequence mCue;
    private Maneuver mManeuver;
    private CharSequence mRoad;
    private CarIcon mLanesImage;
    private final List<Lane> mLanes = new ArrayList<>();

    private Step(CharSequence cue) {
        mCue = cue;
    }

    public CharSequence getCue() { return mCue; }

    public Maneuver getManeuver() { return mManeuver; }

    public CharSequence getRoad() { return mRoad; }

    public static final class Builder {
        private final Step mStep;

        public Builder(CharSequence cue) { mStep = new Step(cue); }

        public Builder setManeuver(Maneuver maneuver) { mStep.mManeuver = maneuver; return this; }

        public Builder setRoad(CharSequence road) { mStep.mRoad = road; return this; }

        public Builder setLanesImage(CarIcon image) { mStep.mLanesImage = image; return this; }

        public Builder addLane(Lane lane) { mStep.mLanes.add(lane); return this; }

        public Step build() { return mStep; }
    }
}
