// Stand-in for androidx.car.app.navigation.model.Lane (Car App Library, not on Maven Central): the
// directions of one lane.
package androidx.car.app.navigation.model;

import java.util.ArrayList;
import java.util.List;

public final class Lane {
    private final List<LaneDirection> mDirections = new ArrayList<>();

    public static final class Builder {
        private final Lane mLane = new Lane();

        public Builder addDirection(LaneDirection direction) { mLane.mDirections.add(direction); return this; }

        public Lane build() { return mLane; }
    }
}
