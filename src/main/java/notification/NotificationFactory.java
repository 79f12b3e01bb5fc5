/*
 * Builds ongoing notifications that open the app. createBuilder registers the low-importance
 * channel and returns a builder already set with icon, channel and launch intent, which callers
 * finish with their own content; createDefaultNotification finishes one with the app name as its
 * title.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.ResourceIdsI;

/**
 * The app's ongoing notification: on its own channel, with the app's icon, opening the app.
 */
public abstract class NotificationFactory {
    private static final String CHANNEL = "navigation";

    public static NotificationCompat.Builder createBuilder() {
        AppClass app = AppClass.getInstance();
        // The channel is registered on every call, before any builder uses it; Android keeps an
        // existing channel's importance and only updates its name.
        NotificationManagerCompat.from(app).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(app.getString(hr.zalritro.arthur.common.R.string.app_name)).build());
        Intent open = app.getLaunchIntent();
        // Request code 0 with the same launch intent means later calls match one PendingIntent.
        return new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(ResourceIdsI.icon_notification)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(app, 0, open, App.getPendingIntentFlags()));
    }

    public static Notification createDefaultNotification() {
        return createBuilder().setContentTitle(AppClass.getInstance().getString(hr.zalritro.arthur.common.R.string.app_name)).build();
    }
}
