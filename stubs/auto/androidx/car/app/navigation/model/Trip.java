// Stand-in for androidx.car.app.navigation.model.Trip (Car App Library, not on Maven Central): the
// steps and destinations that the app reports to the host, e.g. for the cluster.
package androidx.car.app.navigation.model;

import java.util.ArrayList;
import java.util.List;

public final class Trip {
    private CharSequence mCurrentRoad;
    private final List<Step> mSteps = new ArrayList<>();
    private final List<TravelEstimate> mStepEstimates = new ArrayList<>();
    private final List<Destination> mDestinations = new ArrayList<>();
    private final List<TravelEstimate> mDestinationEstimates = new ArrayList<>();

    public List<Step> getSteps() { return mSteps; }

    public List<Destination> getDestinations() { return mDestinations; }

    public static final class Builder {
        private final Trip mTrip = new Trip();

        public Builder setCurrentRoad(CharSequence road) { mTrip.mCurrentRoad = road; return this; }

        public Builder addStep(Step step, TravelEstimate estimate) {
            mTrip.mSteps.add(step);
            mTrip.mStepEstimates.add(estimate);
            return this;
        }

        public Builder addDestination(Destination destination, TravelEstimate estimate) {
            mTrip.mDestinations.add(destination);
            mTrip.mDestinationEstimates.add(estimate);
            return this;
        }

        public Trip build() { return mTrip; }
    }
}
