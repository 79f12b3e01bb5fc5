// Stand-in for androidx.car.app.navigation.model.RoutingInfo (Car App Library, not on Maven
// Central): the current and next step of guidance, shown on a NavigationTemplate.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Distance;

public final class RoutingInfo implements NavigationTemplate.NavigationInfo {
    private Step mCurrentStep;
    private Distance mCurrentDistance;
    private Step mNextStep;
    private CarIcon mJunctionImage;

    public Step getCurrentStep() { return mCurrentStep; }

    public static final class Builder {
        private final RoutingInfo mInfo = new RoutingInfo();

        public Builder setCurrentStep(Step step, Distance distance) {
            mInfo.mCurrentStep = step;
            mInfo.mCurrentDistance = distance;
            return this;
        }

        public Builder setNextStep(Step step) { mInfo.mNextStep = step; return this; }

        public Builder setJunctionImage(CarIcon image) { mInfo.mJunctionImage = image; return this; }

        public RoutingInfo build() { return mInfo; }
    }
}
