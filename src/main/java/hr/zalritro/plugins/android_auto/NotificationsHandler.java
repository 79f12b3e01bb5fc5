/*
 * Bridges the navigation engine's listener events to Android Auto through a single instance, which
 * create builds and instance returns. That instance subscribes to the engine and registers as the
 * car NavigationManager's callback. Each advice becomes a Trip for the car's cluster display. When
 * the app is not in the foreground, it also becomes a car notification under one fixed id. Route
 * events store the active route, tell NavigationManager whether navigation is running, and push
 * the navigation screen when a route turns active. An optional UI listener also gets advice, route
 * and speed events.
 */
package hr.zalritro.plugins.android_auto;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.CarIcon;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Lane;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.car.app.notification.CarAppExtender;
import androidx.car.app.notification.CarNotificationManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.inapp.BillingManager;

import app.navigation.NavAdvice;
import app.navigation.Place;
import app.navigation.ListenerAdapter;
import app.navigation.NavigationListener;
import app.navigation.PositionData;
import app.navigation.Route;

import java.util.List;

import notification.NotificationFactory;

public class NotificationsHandler implements NavigationListener, NavigationManagerCallback {
    /**
     * Main-looper handler: callback registration, navigationStarted/Ended, updateTrip and clearing
     * the callback are all posted through it, so they run on the main thread whatever thread
     * delivers engine events.
     */
    private final Handler mMainThreadHandler;
    /**
     * Set by create and cleared by destroy; create and instance are synchronized on the class, and
     * destroy on the instance.
     */
    private static NotificationsHandler INSTANCE;
    private final NavigationManager mNavigationManager;
    private final CarContext mContext;
    private final static String TAG = NotificationsHandler.class.getSimpleName();

    /**
     * One id shared by notify and every cancel, so each new advice replaces the previous
     * notification instead of adding another.
     */
    public final static int NOTIFICATION_ID = 44;
    /**
     * Optional forward target for advice, route and speed events; null means only the car outputs
     * receive them.
     */
    private NavigationListener mUiHandler;

    private NotificationsHandler(CarContext context) {
        mContext = context;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // get navigation manager from service registry
        mNavigationManager = context.getCarService(NavigationManager.class);

        // register the navigation callback on the main thread
        mMainThreadHandler.post(() -> mNavigationManager.setNavigationManagerCallback(this));
        // The engine subscription starts last, after mNavigationManager is set, because the
        // listener methods it triggers use that field.
        startNotifications();
    }

    /**
     * Overwrites any previous instance; destroy is not called on it here.
     */
    static synchronized void create(CarContext context) {
        INSTANCE = new NotificationsHandler(context);
    }

    /**
     * The last place of the active route is the final destination, e.g. places [A, B, C] give C;
     * null when there is no active route or it has no places.
     */
    private Place getDestination() {
        Route route = Utils.activeRoute();
        if (route != null && route.places != null && route.places.size() > 0) {
            return route.places.get(route.places.size()-1);
        }
        return null;
    }

    static synchronized NotificationsHandler instance() {
        return INSTANCE;
    }

    /**
     * Callers treat a missing route as navigation having ended, while a negative type or time only
     * makes this advice unusable.
     */
    private boolean invalidAdvice(@NonNull NavAdvice advice) {
        return (advice.route == null || advice.adviceType < 0 || advice.timeToGo < 0);
    }

    /**
     * Runs on the main thread; an exception from NavigationManager is logged there instead of
     * reaching the looper.
     */
    private void notifyNavigationManager(boolean starting) {
        if (mMainThreadHandler == null) return;
        mMainThreadHandler.post(() -> {
            try {
                if (starting)
                    mNavigationManager.navigationStarted();
                else
                    mNavigationManager.navigationEnded();
            } catch (Exception e) {
                Log.e(TAG, "notifyNavigationManager", e);
            }
        });
    }

    private void sendAndroidNotification(@NonNull NavAdvice advice) {
        if (invalidAdvice(advice)) {
            // Only a missing route removes the notification; other invalid advice leaves the last
            // one showing.
            if (advice.route == null) CarNotificationManager.from(mContext).cancel(NOTIFICATION_ID);
            return;
        }
        // adviceText holds HTML; Html.fromHtml turns the markup into styled text for the car.
        SpannableString formattedText = new SpannableString(Html.fromHtml(advice.adviceText));
        // Advice needing attention goes out at high importance, other advice at low importance.
        int importance = advice.needsAttention ? NotificationManagerCompat.IMPORTANCE_HIGH : NotificationManagerCompat.IMPORTANCE_LOW;

        Log.d(TAG, "Sending Car notification");
        // The title shows the translated remaining distance with "#" removed, and only when that
        // distance is positive; tapping sends the START_APP broadcast to NotificationReceiver.
        NotificationCompat.Builder builder = NotificationFactory.createBuilder()
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setOngoing(true)
                .setAutoCancel(true)
                .extend(new CarAppExtender.Builder()
                        .setLargeIcon(Utils.getAdviceBitmap(advice))
                        .setContentText(formattedText)
                        .setContentTitle(advice.distanceToGo > 0 ? advice.translations.distanceToGo.replace("#", "") : "")
                        .setContentIntent(PendingIntent.getBroadcast(mContext,
                                658573444,
                                new Intent("START_APP")
                                        .setComponent(new ComponentName(mContext, NotificationReceiver.class)),
                                AppClass.immutableFlag()))
                        .setImportance(importance).build());

        builder.setSmallIcon(R.drawable.icon_notification);

        // Same NOTIFICATION_ID each time, so the shown notification is updated in place.
        CarNotificationManager.from(mContext).notify(NOTIFICATION_ID, builder);
    }

    private void sendClusterNotification(@NonNull NavAdvice advice) {
        if (invalidAdvice(advice)) {
            // As with the phone-side notification, only a missing route ends cluster navigation;
            // other invalid advice is dropped silently.
            if (advice.route == null) notifyNavigationManager(false);
            return;
        }

        Place destination = getDestination();
        // A Trip is built with a destination, so nothing is sent while the active route has no
        // places.
        if (destination == null) {
            Log.i(TAG, "destination is null");
            return;
        }

        // Maps the engine's advice type to an Android Auto maneuver type.
        Maneuver.Builder maneuverBuilder = new Maneuver.Builder(Utils.zalritroToAndroidAutoAdvice(advice.adviceType));
        CarIcon bmp = Utils.getAdviceIcon(advice);
        maneuverBuilder.setIcon(bmp);

        // Exit number and angle are set only when a positive roundabout exit number is present.
        if (advice.roundaboutExit > 0) {
            maneuverBuilder.setRoundaboutExitNumber(advice.roundaboutExit);
            maneuverBuilder.setRoundaboutExitAngle(advice.roundaboutArcAngle);
        }

        CharSequence adviceCS = new SpannableString(Html.fromHtml(advice.adviceText));
        Step.Builder stepBuilder = new Step.Builder(adviceCS)
                .setManeuver(maneuverBuilder.build())
                .setRoad(advice.nextStreetName);

        List<Lane> lanes = Utils.zalritroToAndroidAutoLaneInfo(advice);
        // Lanes are added only together with a lanes image; if the image cannot be made, no lane
        // data is sent.
        if (lanes.size() > 0) {
            CarIcon lanesImage = Utils.createLanesImage(advice.laneInfo, advice.maskedLaneInfo);
            if (lanesImage != null) {
                stepBuilder.setLanesImage(lanesImage);
                for (int i = 0; i < lanes.size(); i++)
                    stepBuilder.addLane(lanes.get(i));
            }
        }


        // The whole-route estimate goes with the destination, and the next-maneuver estimate goes
        // with the step.
        TravelEstimate totalTravel = Utils.travelEstimate(advice.route.distanceToGo, advice.route.timeToGo);
        TravelEstimate stepTravel = Utils.travelEstimate(advice.distanceToGo, advice.timeToGo);

        Destination.Builder destBuilder = Utils.placeDestination(destination);
        Trip.Builder tripBuilder = new Trip.Builder().
                 setCurrentRoad(advice.currentStreetName).
                 addStep(stepBuilder.build(), stepTravel).
                 addDestination(destBuilder.build(), totalTravel);

        // The Trip itself is built on the main thread too, and failures there are only logged.
        mMainThreadHandler.post(() -> {
            try {
                mNavigationManager.updateTrip(tripBuilder.build());
            } catch (Exception e) {
                Log.e(TAG, "updateTrip error:" + e.getMessage());
            }
        });
    }

    private void startNotifications() {
        // Starts the app core and billing only if the car session is the first to need them.
        if (!AppClass.getInstance().isStarted()) {
            AppClass.getInstance().start();
            BillingManager.create();
        }

        // Subscribes this object under the "android_auto_svc" key; destroy removes the same key.
        Utils.api().requestNotification("android_auto_svc", this, (status, result) -> Log.d(TAG, "request notification"));
    }

    @Override
    public int getMask() {
        return 15;
    }

    @Override
    public void OnAdvice(@NonNull NavAdvice advice) {
        Log.d(TAG, "OnAdvice");

        // The UI listener sees the advice before the car outputs are updated.
        if (mUiHandler != null)
            mUiHandler.OnAdvice(advice);

        // A units value of 1 switches Utils to imperial formatting for the conversions that
        // follow.
        Utils.setImperialUnits(advice.translations.units == 1);

        // The cluster update is sent regardless of whether the app is in the foreground.
        sendClusterNotification(advice);
        // don't send an Android notification while the app is in the foreground
        if (!AndroidAutoAppSession.AppInForeground)
            sendAndroidNotification(advice);
    }

    @Override
    public void OnDisplayModeChanged(int mode, boolean nightMode) {
        // Events this class does not use itself are passed on to ListenerAdapter together with
        // this listener.
        ListenerAdapter.notifyDisplayModeChanged(this, mode, nightMode);
    }

    @Override
    public void OnGeoFenceEvent(@NonNull String id, int type, PositionData pos) {
        ListenerAdapter.notifyGeoFenceEvent(this, id, type, pos);
    }

    @Override
    public void OnPlaceChanged(@NonNull List places) {
        ListenerAdapter.notifyPlaceChanged(this, places);
    }

    @Override
    public void OnPositionData(@NonNull PositionData position) {
        ListenerAdapter.notifyPositionData(this, position);
    }

    @Override
    public void OnRoute(@NonNull Route route) {
        if (mUiHandler != null)
            mUiHandler.OnRoute(route);

        // Forwards to the UI listener first, then applies the route to the car side.
        routeChanged(route);
    }

    @Override
    public void OnSavedRouteChanged(@NonNull List destinations) {
        ListenerAdapter.notifySavedRouteChanged(this, destinations);
    }

    @Override
    public void OnSpeedCamera(int cameraLimit, int cameraDistance) {
        // Speed camera and speed limit events go only to the UI listener.
        if (mUiHandler != null)
            mUiHandler.OnSpeedCamera(cameraLimit, cameraDistance);
    }
    @Override
    public void OnSpeedLimit(int speedLimit) {
        if (mUiHandler != null)
            mUiHandler.OnSpeedLimit(speedLimit);
    }

    @Override
    public void OnSpeedViolations(int speedLimit, int speed) {
        ListenerAdapter.notifySpeedViolations(this, speedLimit, speed);
    }

    /**
     * Releases all resources and ends the navigation session.
     */
    public synchronized void destroy() {
        // Unsubscribes from the engine before ending car navigation, so no further advice arrives.
        Utils.api().removeNotification("android_auto_svc", this, status -> {});
        // end navigation and remove the navigation callback
        if (mNavigationManager != null) {
            mMainThreadHandler.post(() -> {
                mNavigationManager.navigationEnded();
                mNavigationManager.clearNavigationManagerCallback();
            });
        }
        // After this, instance returns null, though the posted navigationEnded call may still run
        // later on the main thread.
        INSTANCE = null;
    }

    @Override
    public void onAutoDriveEnabled() {
        // Sets the flag before starting the demo; RouteSelectScreen.navigateTo reads it to start
        // demo driving on a newly chosen route.
        Utils.DEMO_MODE = true;
        Utils.api().startDemo(true,  status -> {
            if (status == 0)
                Log.d(TAG, "demo started");
        });
    }

    @Override
    public void onStopNavigation() {
        // called when we stop navigation from car
        CarNotificationManager.from(mContext).cancel(NOTIFICATION_ID);
        // Once the engine answers, car navigation is marked ended whatever the status.
        Utils.api().endNavigation(status -> notifyNavigationManager(false));
    }

    /**
     * The route is stored as active first, so getDestination and the screens see it.
     */
    void routeChanged(Route route) {
        Utils.setActiveRoute(route);
        // Keeps the car's navigation state matched to route.isActive.
        notifyNavigationManager(route.isActive);

        if (route.isCompleted) {
            // route completed: remove the navigation notification
            CarNotificationManager.from(mContext).cancel(NOTIFICATION_ID);
        }
        else if (route.isActive && !NavigateScreen.Active) {
            // When a route becomes active while the navigation screen is not showing, the stack is
            // reset to its root and NavigateScreen is pushed.
            ScreenManager screenManager = mContext.getCarService(ScreenManager.class);
            screenManager.popToRoot();
            screenManager.push(new NavigateScreen(mContext));
        }
    }

    void setUiHandler(NavigationListener handler) {
        mUiHandler = handler;
        // While a UI listener is attached, the notification is removed; OnAdvice still sends new
        // ones whenever AppInForeground is false.
        if (mUiHandler != null) {
            CarNotificationManager.from(mContext).cancel(NOTIFICATION_ID);
        }
    }
}
