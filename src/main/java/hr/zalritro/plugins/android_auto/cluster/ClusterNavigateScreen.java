/*
 * Cluster navigation screen that listens for navigation notifications and shows the current
 * maneuver and the travel estimate. On construction it turns cluster updates off, sets display
 * mode 2 and registers itself under the "carplay_cluster" id. OnAdvice fills the two fields and
 * invalidates. OnRoute clears them when the route ends. onGetTemplate shows them only when both
 * are set. The other callbacks pass straight through to ListenerAdapter.
 */
package hr.zalritro.plugins.android_auto.cluster;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.TravelEstimate;

import app.navigation.ListenerAdapter;
import app.navigation.NavAdvice;
import app.navigation.NavigationListener;
import app.navigation.PositionData;
import app.navigation.Route;

import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.plugins.android_auto.NavigateScreen;
import hr.zalritro.plugins.android_auto.Utils;

import java.util.List;

public class ClusterNavigateScreen extends Screen implements NavigationListener {
    private static final String TAG = ClusterNavigateScreen.class.getSimpleName();

    /**
     * Both fields must be non-null for onGetTemplate to show guidance; either alone is ignored.
     */
    private NavigationTemplate.NavigationInfo mNavigationInfo;
    private TravelEstimate mTravelEstimate;

    public ClusterNavigateScreen(CarContext carContext) {
        super(carContext);
        DiagnosticLog.debug(TAG, "created");
        // Seeds the estimate from an already active route, so the first template can show it once
        // an advice supplies navigation info.
        final var activeRoute = Utils.activeRoute();
        if (activeRoute != null) {
            mTravelEstimate = Utils.travelEstimate(activeRoute.distanceToGo, activeRoute.timeToGo);
        }
        // The reply to disabling updates is ignored.
        Utils.clusterApi().setUpdatesEnabled(false, result -> {
        });
        // Mode 2 is the value the cluster session sends for night, set here regardless of the
        // car's current mode.
        Utils.clusterApi().setDisplayMode(2, response -> Log.d(TAG, "display mode changed"));

        final var notificationApi = Utils.clusterApi();
        // Registers this screen as the listener, so NotificationDispatcher filters what reaches it
        // by getMask.
        notificationApi.requestNotification("carplay_cluster", this,
                (id, result) -> DiagnosticLog.debug(TAG, "requestNotifications " + id));
    }

    @Override
    public void OnAdvice(@NonNull NavAdvice adviceState) {
        // Advice without a route or with a negative time to go is ignored and leaves the current
        // display untouched.
        if ((adviceState.route != null) && (adviceState.timeToGo >= 0)) {
            // A units value of 1 switches to imperial; any other value selects metric.
            Utils.setImperialUnits(adviceState.translations.units == 1);
            {
                final var builder = new RoutingInfo.Builder();
                final var navigationInfo = NavigateScreen.setCurrentStep(builder, adviceState);
                final var nextAdvice = adviceState.next;
                if (nextAdvice != null &&
                        nextAdvice.distanceToGo - adviceState.distanceToGo < 1000) {
                    NavigateScreen.setNextStep(navigationInfo, nextAdvice);
                }
                mNavigationInfo = navigationInfo.build();
            }
            mTravelEstimate = NavigateScreen.makeTravelEstimate(adviceState, getCarContext().getCarAppApiLevel());
            // Makes the host call onGetTemplate again with the new fields.
            invalidate();
        }
    }

    @Override
    public void OnDisplayModeChanged(int displayMode, boolean nightMode) {
        ListenerAdapter.notifyDisplayModeChanged(this, displayMode, nightMode);
    }

    @Override
    public void OnGeoFenceEvent(@NonNull String id, int event, PositionData positionData) {
        ListenerAdapter.notifyGeoFenceEvent(this, id, event, positionData);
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
    public void OnRoute(@NonNull Route state) {
        // route state changed
        if (!state.isActive) {
            mNavigationInfo = null;
            mTravelEstimate = null;
            invalidate();
        }
    }

    @Override
    public void OnSavedRouteChanged(@NonNull List list) {
        ListenerAdapter.notifySavedRouteChanged(this, list);
    }

    @Override
    public int getMask() {
        // Delegated to ListenerAdapter; the result decides which notification types dispatch
        // delivers here.
        return ListenerAdapter.getMask(this);
    }

    @Override
    public void OnSpeedCamera(int cameraLimit, int cameraDistance) {
        ListenerAdapter.notifySpeedCamera(this, cameraLimit, cameraDistance);
    }

    @Override
    public void OnSpeedLimit(int limit) {
        ListenerAdapter.notifySpeedLimit(this, limit);
    }

    @Override
    public void OnSpeedViolations(int speedLimit, int speed) {
        ListenerAdapter.notifySpeedViolations(this, speedLimit, speed);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        DiagnosticLog.debug(TAG, "onGetTemplate");

        final var templateBuilder = new NavigationTemplate.Builder();

        // Without both pieces the template carries only the action strip.
        if (mNavigationInfo != null && mTravelEstimate != null) {
            templateBuilder.setNavigationInfo(mNavigationInfo)
                    .setDestinationTravelEstimate(mTravelEstimate);
        }

        final var actionBuilder = new ActionStrip.Builder();

        // The settings action is always present, with or without guidance.
        actionBuilder.addAction(Utils.settingsAction(getCarContext()));

        templateBuilder.setActionStrip(actionBuilder.build());

        return templateBuilder.build();
    }
}
