// Stand-in for androidx.car.app.notification.CarNotificationManager (Car App Library, not on Maven
// Central): posts and cancels car notifications through the platform's notification manager.
package androidx.car.app.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class CarNotificationManager {
    private final NotificationManagerCompat mManager;

    private CarNotificationManager(Context context) {
        mManager = NotificationManagerCompat.from(context);
    }

    public static CarNotificationManager from(Context context) {
        return new CarNotificationManager(context);
    }

    public void notify(int id, NotificationCompat.Builder builder) {
        mManager.notify(id, builder.build());
    }

    public void cancel(int id) {
        mManager.cancel(id);
    }
}
