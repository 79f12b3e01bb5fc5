// Stand-in for androidx.car.app.navigation.model.NavigationTemplate (Car App Library, not on Maven
// Central): the map with guidance and actions.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;

public final class NavigationTemplate implements Template {
    public interface NavigationInfo {
    }

    private ActionStrip mActionStrip;
    private ActionStrip mMapActionStrip;
    private PanModeListener mPanModeListener;
    private NavigationInfo mNavigationInfo;
    private TravelEstimate mDestinationTravelEstimate;

    public ActionStrip getActionStrip() { return mActionStrip; }

    public NavigationInfo getNavigationInfo() { return mNavigationInfo; }

    public static final class Builder {
        private final NavigationTemplate mTemplate = new NavigationTemplate();

        public Builder setActionStrip(ActionStrip strip) { mTemplate.mActionStrip = strip; return this; }

        public Builder setMapActionStrip(ActionStrip strip) { mTemplate.mMapActionStrip = strip; return this; }

        public Builder setPanModeListener(PanModeListener listener) { mTemplate.mPanModeListener = listener; return this; }

        public Builder setNavigationInfo(NavigationInfo info) { mTemplate.mNavigationInfo = info; return this; }

        public Builder setDestinationTravelEstimate(TravelEstimate estimate) { mTemplate.mDestinationTravelEstimate = estimate; return this; }

        /**
         * Nothing is checked here, whereas the library throws IllegalStateException when no action
         * strip is set.
         */
        public NavigationTemplate build() { return mTemplate; }
    }
}
