/*
 * Drives the car-screen navigation view. Navigation callbacks such as OnAdvice turn each advice
 * into a RoutingInfo (current step, an optional next step, and lanes or a junction image) plus a
 * TravelEstimate. They store these in fields and call invalidate, after which onGetTemplate
 * rebuilds a NavigationTemplate from them. The template chosen depends on the car API level and on
 * pan mode, which the pan listener tracks. Lifecycle events tie the screen to shared state: start
 * checks for an active route, resume registers the screen with NotificationsHandler, pause
 * unregisters it, and destroy clears the static Active flag.
 */
package hr.zalritro.plugins.android_auto;

import android.text.Html;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.Lane;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.PanModeListener;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.navigation.ListenerAdapter;
import app.navigation.NavAdvice;
import app.navigation.NavigationListener;
import app.navigation.PositionData;
import app.navigation.Place;
import app.navigation.Route;

import java.util.List;
import java.util.TimeZone;

public class NavigateScreen extends Screen implements NavigationListener, LifecycleEventObserver {
    private static final String TAG = NavigateScreen.class.getSimpleName();

    /**
     * Threshold compared against advice distanceToGo values. Below it a junction image may appear,
     * and a next step is shown only when it follows the current one by less than this.
     */
    private static final int JUNCTION_VIEW_DISTANCE = 1000;

    @Nullable
    private TravelEstimate mTravelEstimate;

    @Nullable
    private NavigationTemplate.NavigationInfo mNavigationInfo;

    /**
     * Set true on construction and on every template request, and false on ON_DESTROY. Being
     * static, it is shared across the whole process rather than held per screen.
     */
    static boolean Active;

    private boolean mPanMode;
    /**
     * Called by the host when the user enters or leaves pan mode. Leaving it restarts position
     * tracking. The stored flag selects the pan-mode template in onGetTemplate.
     */
    private final PanModeListener mPanModeChanged = (boolean enabled) -> {
        Log.d(TAG, "Pan mode changed");
        mPanMode = enabled;
        if (!enabled)
            Utils.startTracking();
    };

    public NavigateScreen(CarContext carContext) {
        super(carContext);

        // Seeds the estimate from the active route, but templates show it only together with
        // navigation info, which first arrives with OnAdvice.
        Route route = Utils.activeRoute();
        if (route != null)
            mTravelEstimate = Utils.travelEstimate(route.distanceToGo, route.timeToGo);
        Utils.startTracking();
        // Registering as a lifecycle observer routes ON_START, ON_RESUME, ON_PAUSE and ON_DESTROY
        // into onStateChanged.
        getLifecycle().addObserver(this);
        Active = true;
    }

    private void attachToNotifications() {
        // Without an active route the screen returns to root instead of registering for updates.
        if (Utils.activeRoute() == null) {
            getScreenManager().popToRoot();
            return;
        }

        NotificationsHandler.instance().setUiHandler(this);
    }

    private void checkNavigation() {
        Route route = Utils.activeRoute();
        // Runs on ON_START; a route that exists but is no longer active also leaves this screen.
        if (route == null || !route.isActive) {
            getScreenManager().popToRoot();
        }
    }

    private void detachFromNotifications() {
        NotificationsHandler.instance().setUiHandler(null);
    }

    private void endNavigation() {
        // In demo mode the demo is stopped before navigation ends; both calls are asynchronous,
        // and this code does not order their callbacks.
        if (Utils.DEMO_MODE) {
            Utils.api().startDemo(false, i -> {
                Log.d(TAG, "demo stopped");
            });
        }
        // The active route is cleared and the screen popped only inside the callback, once the API
        // call completes.
        Utils.api().endNavigation(i -> {
            Utils.setActiveRoute(null);
            getScreenManager().popToRoot();
        });
    }

    private static Place getDestination() {
        final Route route = Utils.activeRoute();
        // The destination is the last place in the route's list; a null or empty list yields null.
        if (route != null && route.places != null && route.places.size() > 0)
            return route.places.get(route.places.size() - 1);
        return null;
    }

    public static TravelEstimate makeTravelEstimate(@NonNull final NavAdvice advice, final int apiLevel) {
        // Arrival time is now plus the remaining seconds in milliseconds; for timeToGo 600 it is
        // now + 600000 ms. The long multiplier keeps the product out of int arithmetic, so it
        // cannot overflow there.
        final TravelEstimate.Builder builder = new TravelEstimate.Builder(
                Utils.createDistance(advice.route.distanceToGo),
                DateTimeWithZone.create(
                        System.currentTimeMillis() + advice.route.timeToGo * 1000L,
                        TimeZone.getDefault()
                )
        ).setRemainingTimeSeconds(advice.route.timeToGo).setRemainingTimeColor(CarColor.YELLOW);
        // Trip icon and text are added only from API level 4, and only when the active route (not
        // the advice's route) has a destination.
        if (apiLevel >= 4) {
            final Place destination = getDestination();
            if (destination != null) {
                builder.setTripIcon(Utils.placeIcon(destination));
                builder.setTripText(CarText.create(destination.getFirstLine()));
            }
        }
        return builder.build();
    }

    private void onDestroy() {
        Active = false;
    }

    private Template onGetTemplateV1() {
        final NavigationTemplate.Builder builder = new NavigationTemplate.Builder();
        final ActionStrip.Builder stripBuilder = new ActionStrip.Builder();
        // The icon reflects the current tracking state, so it changes only when the template is
        // rebuilt after tracking changes.
        final String id = Utils.isTracking() ? "symbol.svg#i_route_points" : "symbol.svg#i_position2";
        stripBuilder.addAction(Utils.createImageAction(id)
                .setOnClickListener(this::toggleView).build());
        stripBuilder.addAction(Utils.settingsAction(getCarContext()));
        stripBuilder.addAction(Utils.createTextAction("#carplay-end")
                .setOnClickListener(this::endNavigation).build());
        builder.setActionStrip(stripBuilder.build());
        // Navigation info and estimate are set together or not at all, so no routing info shows
        // until the first advice.
        if (mNavigationInfo != null && mTravelEstimate != null)
            builder.setNavigationInfo(mNavigationInfo).
                    setDestinationTravelEstimate(mTravelEstimate);
        return builder.build();
    }

    private Template onGetTemplateV2() {
        final NavigationTemplate.Builder builder = new NavigationTemplate.Builder();
        final ActionStrip.Builder stripBuilder = new ActionStrip.Builder();
        final String id = Utils.isTracking() ? "symbol.svg#i_route_points" : "symbol.svg#i_position2";
        stripBuilder.addAction(Utils.createImageAction(id)
                .setOnClickListener(this::toggleView).build());
        stripBuilder.addAction(Utils.settingsAction(getCarContext()));
        stripBuilder.addAction(Utils.createTextAction("#carplay-end")
                .setOnClickListener(this::endNavigation).build());
        builder.setActionStrip(stripBuilder.build());
        // From API level 2 a map strip with pan and zoom actions is added, and the pan listener is
        // registered so mPanMode stays in sync.
        final ActionStrip.Builder mapStripBuilder = new ActionStrip.Builder();
        mapStripBuilder.addAction(Action.PAN);
        mapStripBuilder.addAction(Utils.createImageAction("symbol.svg#s_plus").setOnClickListener(this::zoomIn).build());
        mapStripBuilder.addAction(Utils.createImageAction("symbol.svg#s_minus").setOnClickListener(this::zoomOut).build());
        builder.setPanModeListener(mPanModeChanged);
        builder.setMapActionStrip(mapStripBuilder.build());
        if (mNavigationInfo != null && mTravelEstimate != null)
            builder.setNavigationInfo(mNavigationInfo).
                    setDestinationTravelEstimate(mTravelEstimate);
        return builder.build();
    }

    /**
     * Pan-mode variant: it drops the tracking toggle and leaves out navigation info and estimate,
     * keeping only settings, end and the map strip.
     */
    private Template onGetTemplateV2_PanMode() {
        final NavigationTemplate.Builder builder = new NavigationTemplate.Builder();
        final ActionStrip.Builder stripBuilder = new ActionStrip.Builder();
        stripBuilder.addAction(Utils.settingsAction(getCarContext()));
        stripBuilder.addAction(Utils.createTextAction("#carplay-end")
                .setOnClickListener(this::endNavigation).build());
        builder.setActionStrip(stripBuilder.build());
        final ActionStrip.Builder mapStripBuilder = new ActionStrip.Builder();
        mapStripBuilder.addAction(Action.PAN);
        mapStripBuilder.addAction(Utils.createImageAction("symbol.svg#s_plus").setOnClickListener(this::zoomIn).build());
        mapStripBuilder.addAction(Utils.createImageAction("symbol.svg#s_minus").setOnClickListener(this::zoomOut).build());
        builder.setPanModeListener(mPanModeChanged);
        builder.setMapActionStrip(mapStripBuilder.build());
        return builder.build();
    }

    /**
     * Builds the current step from one advice and attaches it with the distance to the maneuver.
     * It returns the same builder so OnAdvice can add the next step.
     */
    public static RoutingInfo.Builder setCurrentStep(final RoutingInfo.Builder builder, final NavAdvice advice) {
        int adviceType = Utils.zalritroToAndroidAutoAdvice(advice.adviceType);
        Maneuver.Builder maneuverBuilder = new Maneuver.Builder(adviceType);
        maneuverBuilder.setIcon(Utils.getAdviceIcon(advice));

        // Exit number and angle are set only for a positive exit and only for mapped types that
        // accept them.
        if (advice.roundaboutExit > 0) {
            if (isValidTypeWithExitNumber(adviceType))
                maneuverBuilder.setRoundaboutExitNumber(advice.roundaboutExit);

            if (isValidTypeWithExitAngle(adviceType))
                maneuverBuilder.setRoundaboutExitAngle(advice.roundaboutArcAngle);
        }

        // The advice text is HTML; it is rendered to styled text for the cue.
        SpannableString cue = new SpannableString(Html.fromHtml(advice.adviceText));
        Step.Builder step = new Step.Builder(cue).setManeuver(maneuverBuilder.build()).setRoad(advice.nextStreetName);
        List<Lane> lanes = Utils.zalritroToAndroidAutoLaneInfo(advice);
        // Lanes are attached only when a lanes image can be built. Otherwise the list is cleared
        // so the step carries no lanes and the junction-image branch below can apply.
        if (lanes.size() > 0) {
            CarIcon laneImage = Utils.createLanesImage(advice.laneInfo, advice.maskedLaneInfo);
            if (laneImage != null) {
                step.setLanesImage(laneImage);
                for (int i = 0; i < lanes.size(); ++i)
                    step.addLane(lanes.get(i));
            } else {
                lanes.clear();
            }
        }
        builder.setCurrentStep(step.build(), Utils.createDistance(advice.distanceToGo));
        // With no lanes and the maneuver close enough, a junction image is tried instead. With no
        // lanes, distanceToGo 800 tries it and 1200 does not.
        if (lanes.size() == 0 && advice.distanceToGo < JUNCTION_VIEW_DISTANCE) {
            CarIcon junction = Utils.createJunctionImage();
            if (junction != null)
                builder.setJunctionImage(junction);
        }
        return builder;
    }

    public static void setNextStep(final RoutingInfo.Builder builder, final NavAdvice advice) {
        int adviceType = Utils.zalritroToAndroidAutoAdvice(advice.adviceType);
        Maneuver.Builder maneuverBuilder = new Maneuver.Builder(adviceType);
        maneuverBuilder.setIcon(Utils.getAdviceIcon(advice));

        if (advice.roundaboutExit > 0) {
            if (isValidTypeWithExitNumber(adviceType))
                maneuverBuilder.setRoundaboutExitNumber(advice.roundaboutExit);
            if (isValidTypeWithExitAngle(adviceType))
                maneuverBuilder.setRoundaboutExitAngle(advice.roundaboutArcAngle);
        }

        // The next step's cue prefers the street name and falls back to the HTML advice text only
        // when the name is empty.
        SpannableString cue = new SpannableString(advice.nextStreetName.isEmpty() ? Html.fromHtml(advice.adviceText) : advice.nextStreetName);
        final Step step = new Step.Builder(cue).setManeuver(maneuverBuilder.build()). setRoad(advice.nextStreetName).build();
        builder.setNextStep(step);
    }

    private void toggleView() {
        // Switches tracking on or off; stopping is asynchronous, and its callback records the stop
        // and invalidates so the toggle icon updates.
        if (!Utils.isTracking())
            Utils.startTracking();
        else
            Utils.api().stopTracking(i -> {
                Utils.trackingStopped();
                invalidate();
            });
    }

    private void zoomIn() {
        // Sends -1 to the custom map_zoom call, while zoomOut sends 1; the result callback is
        // ignored.
        Utils.api().callCustomApiWithFlag("android_auto_api", false, (adviceIndex, error) -> {
        }, "map_zoom", -1);
    }

    private void zoomOut() {
        Utils.api().callCustomApiWithFlag("android_auto_api", false, (adviceIndex, error) -> {
        }, "map_zoom", 1);
    }

    @Override
    public void OnAdvice(@NonNull final NavAdvice advice) {

        // Advice without a route or with negative time to go is ignored, leaving the last shown
        // info in place.
        if(advice.route == null || advice.timeToGo < 0)
            return;
        // Units flag 1 selects imperial units before any distances are built.
        Utils.setImperialUnits(advice.translations.units == 1);
        final RoutingInfo.Builder builder = setCurrentStep(new RoutingInfo.Builder(),
                advice);
        final NavAdvice next = advice.next;
        // The next step is included only when it follows closely. With the current maneuver at 300
        // and the next at 1100, the gap of 800 is under the threshold, so it is shown.
        if (next != null && next.distanceToGo - advice.distanceToGo < JUNCTION_VIEW_DISTANCE)
            setNextStep(builder, next);
        mNavigationInfo = builder.build();
        mTravelEstimate = makeTravelEstimate(advice, getCarContext().getCarAppApiLevel());
        // invalidate makes the host call onGetTemplate again with the new fields.
        invalidate();
    }

    @Override
    public void OnDisplayModeChanged(int displayMode, boolean b) {
        // These callbacks are passed to ListenerAdapter together with this screen.
        ListenerAdapter.notifyDisplayModeChanged(this, displayMode, b);
    }

    @Override
    public void OnGeoFenceEvent(@NonNull String s, int i, PositionData positionData) {
        ListenerAdapter.notifyGeoFenceEvent(this, s, i, positionData);
    }

    @Override
    public void OnPlaceChanged(@NonNull List list) {
        ListenerAdapter.notifyPlaceChanged(this, list);
    }

    @Override
    public void OnPositionData(@NonNull PositionData positionData) {
        ListenerAdapter.notifyPositionData(this, positionData);
    }

    @Override
    public void OnRoute(@NonNull Route route) {

        // When the route ends, stored state is dropped and the screen returns to root; an active
        // route changes nothing here.
        if (!route.isActive) {
            mNavigationInfo = null;
            mTravelEstimate = null;
            getScreenManager().popToRoot();
        }
    }

    @Override
    public void OnSavedRouteChanged(@NonNull List list) {
        ListenerAdapter.notifySavedRouteChanged(this, list);

    }

    @Override
    public void OnSpeedCamera(int i, int i1) {
        ListenerAdapter.notifySpeedCamera(this, i, i1);
    }

    @Override
    public void OnSpeedLimit(int i) {
        ListenerAdapter.notifySpeedLimit(this, i);
    }

    @Override
    public void OnSpeedViolations(int i, int i1) {
        ListenerAdapter.notifySpeedViolations(this, i, i1);
    }

    @Override
    public int getMask() {
        // The mask comes from ListenerAdapter for this screen rather than being fixed here.
        return ListenerAdapter.getMask(this);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        final int apiLevel = getCarContext().getCarAppApiLevel();
        // Re-setting Active marks the screen live again whenever the host asks for a template.
        Active = true;

        // API levels below 2 get the template without map actions; otherwise pan mode decides the
        // variant.
        if (apiLevel < 2)
            return onGetTemplateV1();
        else
            return mPanMode ? onGetTemplateV2_PanMode() : onGetTemplateV2();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        // The resume/pause pairing keeps the screen registered with NotificationsHandler only
        // between those events; other events are ignored.
        switch (event) {
            case ON_START: {
                checkNavigation();
            }
            break;
            case ON_RESUME: {
                attachToNotifications();
            }
            break;
            case ON_PAUSE: {
                detachFromNotifications();
            }
            break;
            case ON_DESTROY: {
                onDestroy();
            }
            break;
        }
    }

    // Roundabout maneuver types that accept an exit number
    public static boolean isValidTypeWithExitNumber(int adviceType) {
        return (adviceType == 32 ||
                adviceType == 34 ||
                adviceType == 33 ||
                adviceType == 35);
    }

    // Roundabout maneuver types that accept an exit angle
    public static boolean isValidTypeWithExitAngle(int adviceType) {
        // Both accepted types also accept an exit number, so an angle is never set without a
        // number.
        return (adviceType == 33 ||
                adviceType == 35);
    }
}
