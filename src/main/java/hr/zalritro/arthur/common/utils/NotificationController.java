package hr.zalritro.arthur.common.utils;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.carlink.CarLinks;

import app.navigation.EasyApiClient;
import app.navigation.Route;

/**
 * The app's ongoing notification as the API for other apps drives it.
 */
public abstract class NotificationController {
    /**
     * Another app asked for the engine's notifications: the app stays up with its notification.
     */
    public static void requestNotifications() {
        CarLinks.getInstance().notifyUser(true);
    }

    /**
     * Once the engine has handled the requests queued before this one, the notification is shown
     * while a route is active and no screen is; then onDone runs.
     */
    public static void update(Runnable onDone) {
        new EasyApiClient(App.getBrand(), ApiRequestHandler.responseListener).getActiveRoute((status, route) -> {
            if (route != null && ((Route) route).isActive && App.getCurrentActivity() == null) {
                CarLinks.getInstance().notifyUser(true);
            }
            onDone.run();
        });
    }
}
