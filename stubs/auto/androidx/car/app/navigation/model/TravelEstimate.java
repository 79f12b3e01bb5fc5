// Stand-in for androidx.car.app.navigation.model.TravelEstimate (Car App Library, not on Maven
// Central): distance, time left and arrival.
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;

public final class TravelEstimate {
    private final Distance mRemainingDistance;
    private final DateTimeWithZone mArrivalTime;
    /**
     * This starts at 0 here, whereas the library starts it at REMAINING_TIME_UNKNOWN (-1) and
     * rejects any other negative value.
     */
    private long mRemainingTimeSeconds;
    private CarColor mRemainingTimeColor;
    private CarIcon mTripIcon;
    private CarText mTripText;

    private TravelEstimate(Distance remainingDistance, DateTimeWithZone arrivalTime) {
        mRemainingDistance = remainingDistance;
        mArrivalTime = arrivalTime;
    }

    public static final class Builder {
        private final TravelEstimate mEstimate;

        public Builder(Distance remainingDistance, DateTimeWithZone arrivalTime) {
            mEstimate = new TravelEstimate(remainingDistance, arrivalTime);
        }

        public Builder setRemainingTimeSeconds(long seconds) { mEstimate.mRemainingTimeSeconds = seconds; return this; }

        public Builder setRemainingTimeColor(CarColor color) { mEstimate.mRemainingTimeColor = color; return this; }

        public Builder setTripIcon(CarIcon icon) { mEstimate.mTripIcon = icon; return this; }

        public Builder setTripText(CarText text) { mEstimate.mTripText = text; return this; }

        public TravelEstimate build() { return mEstimate; }
    }
}
