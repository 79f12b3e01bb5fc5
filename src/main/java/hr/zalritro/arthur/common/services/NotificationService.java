/*
 * Foreground service that shows a navigation notification built from navigation advice.
 * showNotification starts it with ACTION_MAIN to show the notification or a close action to hide
 * it. Each start first goes foreground with a default notification under id 43, then lazily
 * creates an EasyApiClient and subscribes or unsubscribes an AdviceListener. The listener field
 * also serves as the visibility flag: it is non-null only between createNotification and
 * dismissNotification, and the advice callbacks check it before replacing notification 43. Static
 * helpers handle the Android 13 notification permission and record, in the activity's preferences,
 * that it was asked.
 */
package hr.zalritro.arthur.common.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.utils.PermissionHelper;

import app.navigation.EasyApiClient;
import app.navigation.ListenerAdapter;
import app.navigation.NavAdvice;
import app.navigation.NavigationListener;
import app.navigation.PositionData;
import app.navigation.Route;

import notification.NotificationFactory;

import icons.IconHelper;

import java.util.List;

public class NotificationService extends Service {

    /**
     * When false, ACTION_MAIN still puts the service in the foreground but subscribes no listener.
     */
    private static boolean enabled = true;

    /**
     * Null means no notification subscription is active.
     */
    private AdviceListener listener;

    private EasyApiClient navigator;

    static AdviceListener getListener(NotificationService service) {
        return service.listener;
    }

    /**
     * The callback only logs. The grant is judged by the first result alone, where 0 is
     * PackageManager.PERMISSION_GRANTED, and an empty result counts as denied.
     */
    private static void onPermissionResult(final String[] permissions, final int[] grantResults) {
        final boolean granted = grantResults.length > 0 && grantResults[0] == 0;

        DiagnosticLog.debug("POST_NOTIFICATIONS permission = " + granted);
    }

    private void requestNotifications(int gpid, Boolean subscribe) {
        DiagnosticLog.debug(this, " requestNotifications " + (gpid == 0));
    }

    private void removeNotifications(int gpid) {
        DiagnosticLog.debug(this, " removeNotifications " + (gpid == 0));
    }

    private static final String ACT_CLOSE = "hr.zalritro.arthur.common.services.CLOSE_NOTIFICATION";
    /**
     * Sent by the notification's cancel button; besides hiding the notification, it ends
     * navigation.
     */
    private static final String ACT_CLOSE_NAVIGATION = "hr.zalritro.arthur.common.services.CLOSE_NAVIGATION";

    /**
     * Before API 33 posting notifications needs no runtime permission, so the check passes.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return PermissionHelper.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        return true;
    }


    public static void requestNotificationPermission(final App activity) {
        if (hasNotificationPermission(activity))
            return;

        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NotificationService::onPermissionResult);

        // The flag is written right after the request is launched, whatever the answer, so
        // shouldAskNotificationPermission returns false from then on. Both methods use the
        // activity's own preferences, so they must be called with the same activity class.
        final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("notification_permission_asked", true);
        editor.apply();
    }

    public static boolean shouldAskNotificationPermission(final App activity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return false; // no notification permission before Android 13

        final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return !preferences.getBoolean("notification_permission_asked", false);
    }

    public static void showNotification(boolean show) {
        final Intent notificationService = new Intent(AppClass.getInstance(), NotificationService.class);
        notificationService.setAction(show ? Intent.ACTION_MAIN : ACT_CLOSE);

        try {
            // startForegroundService is used even to close, because onStartCommand calls
            // startForeground before it looks at the action. A failure is logged only when
            // showing.
            ContextCompat.startForegroundService(AppClass.getInstance(), notificationService);
        } catch (Exception e) {
            if (show)
                DiagnosticLog.info("showNotification startForegroundService failed", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotification() {
        // This guard stops a second subscription while one is active.
        if (listener != null) {
            DiagnosticLog.info(this, "createNotification and notification is visible!");
            return;
        }

        listener = new AdviceListener();
        final AdviceListener listener = this.listener;
        navigator.requestNotification("NotificationService", listener, (t, s) -> requestNotifications(t, (Boolean) s));
    }

    private void dismissNotification() {
        if (this.listener != null) {
            final AdviceListener listener = this.listener;
            // The field is cleared after removal, so callbacks that still arrive find no listener
            // and leave the notification alone.
            navigator.removeNotification("NotificationService", listener, (t) -> removeNotifications(t));
            this.listener = null;
        }
    }

    @Override
    public void onDestroy() {
        dismissNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DiagnosticLog.debug(this, "onStartCommand");

        // An intent without an action returns before startForeground, so nothing is shown.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;

        try {

            // Going foreground comes first for every action, close actions included, since
            // startForegroundService requires startForeground soon after the start. If it fails,
            // the action is not processed.
            ServiceCompat.startForeground(this, 43, NotificationFactory.createDefaultNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        } catch (Exception e) {
            DiagnosticLog.info(this, "startForeground", e);
            return START_NOT_STICKY;
        }

        // Created on the first start that gets past startForeground, then reused for later
        // actions.
        if (navigator == null)
            navigator = new EasyApiClient(App.getBrand(), ApiRequestHandler.responseListener);

        switch (intent.getAction()) {
            case Intent.ACTION_MAIN:
                if (enabled)
                    createNotification();
                break;
            case ACT_CLOSE:
                dismissNotification();
                // stopForeground(true) also removes notification 43, including any advice version
                // posted under the same id.
                stopForeground(true);
                break;
            case ACT_CLOSE_NAVIGATION:
                navigator.endNavigation(null);
                dismissNotification();
                stopForeground(true);
                break;
        }

        // Not sticky: after the system kills the process, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    private class AdviceListener implements NavigationListener {
        private String lastText;

        @Override
        public int getMask() {
            return 3;
        }

        @Override
        public void OnSavedRouteChanged(List list) {
            // Callbacks other than advice and route updates are passed to ListenerAdapter
            // unchanged.
            ListenerAdapter.notifySavedRouteChanged(this, list);
        }

        @Override
        public void OnSpeedCamera(int a, int b) {
            ListenerAdapter.notifySpeedCamera(this, a, b);
        }

        @Override
        public void OnSpeedLimit(int a) {
            ListenerAdapter.notifySpeedLimit(this, a);
        }

        @Override
        public void OnSpeedViolations(int a, int b) {
            ListenerAdapter.notifySpeedViolations(this, a, b);
        }

        @Override
        public void OnPositionData(PositionData data) {
            ListenerAdapter.notifyPositionData(this, data);
        }

        @Override
        public void OnPlaceChanged(List list) {
            ListenerAdapter.notifyPlaceChanged(this, list);
        }

        @Override
        public void OnAdvice(NavAdvice a) {

            // The check reads the service's current field, not this instance, so updates stop as
            // soon as dismissNotification clears it.
            final AdviceListener listener = NotificationService.getListener(NotificationService.this);
            if (listener == null)
                return; // notification is not visible

            if (!hasNotificationPermission(NotificationService.this))
                return;

            if (a.adviceType == -1)
                return; // no notification update for this advice type

            // The change key joins the advice type with the distance text; for example, type 5
            // with "200 m" gives "5200 m".
            final String text = a.adviceType + a.translations.distanceToGo;

            // skip the update when the advice has not changed
            if (TextUtils.equals(text, lastText))
                return;
            // Advice with the same key as the last one is skipped, so the notification is rebuilt
            // only when the type or distance text changes.
            lastText = text;

            final Notification notification = buildNotification(a);
            NotificationManagerCompat.from(NotificationService.this).notify(43, notification);
        }

        private Notification buildNotification(NavAdvice a) {
            final NotificationCompat.Builder builder = NotificationFactory.createBuilder();

            if (a.translations != null) {
                // "#" is stripped from the distance strings before display, and the route distance
                // and ETA share the sub text.
                builder.setSubText(String.format("%s \u2022 %s ETA", a.translations.routeDistanceToGo.replace("#", ""), a.translations.routeEta));

                // A distance of zero or less leaves the title empty.
                if (a.distanceToGo > 0)
                    builder.setContentTitle(a.translations.distanceToGo.replace("#", ""));
                else
                    builder.setContentTitle("");
            }

            Bitmap bitmap = IconHelper.createAdviceBitmap(a, "#ffff00", 100, 100);
            if (bitmap != null)
                builder.setLargeIcon(bitmap);
            else
                builder.setContentTitle("");

            Spanned adviceText;
            // The two-argument fromHtml exists only from API 24 (N), so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                adviceText = Html.fromHtml(a.adviceText);
            } else {
                adviceText = Html.fromHtml(a.adviceText, Html.FROM_HTML_MODE_LEGACY);
            }

            builder.setCategory(Notification.CATEGORY_NAVIGATION);
            builder.setContentText(adviceText);
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(adviceText));

            Intent cancel = new Intent(ACT_CLOSE_NAVIGATION);
            // The explicit component makes the PendingIntent start this service. Request code 0
            // means every rebuild targets the same PendingIntent.
            cancel.setComponent(new ComponentName(AppClass.getInstance(), NotificationService.class.getName()));
            PendingIntent cancelAction = PendingIntent.getService(AppClass.getInstance(), 0, cancel, App.getPendingIntentFlags());

            builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel), cancelAction)
                    .build());

            return builder.build();
        }

        @Override
        public void OnRoute(Route route) {
            if (!hasNotificationPermission(NotificationService.this))
                return;

            if (NotificationService.getListener(NotificationService.this) == null)
                return; // not visible

            // An inactive route puts the default notification back under the same id 43, replacing
            // the last advice.
            if (!route.isActive) {
                final Notification notification = NotificationFactory.createDefaultNotification();
                NotificationManagerCompat.from(NotificationService.this).notify(43, notification);
            }
        }

        @Override
        public void OnDisplayModeChanged(int a, boolean b) {
            ListenerAdapter.notifyDisplayModeChanged(this, a, b);
        }

        @Override
        public void OnGeoFenceEvent(String a, int b, PositionData d) {
            ListenerAdapter.notifyGeoFenceEvent(this, a, b, d);
        }
    }
}
