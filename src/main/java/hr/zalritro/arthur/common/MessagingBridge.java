/*
 * Bridges app intents to a push messaging service chosen at run time by reflection.
 * registerToMessaging loads the Google implementation, falling back to the Huawei one. It keeps
 * the result in a static field and registers it. Until then, isMessagingIntent returns false and
 * dispatchIntent does nothing.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

public abstract class MessagingBridge {
    public interface MessagingService {
        boolean isMessagingIntent(Intent intent);

        void onIntentReceived(Intent intent);

        void registerToMessaging(Context context);
    }

    private static MessagingService messagingService;

    /**
     * Needs a public no-argument constructor; a missing class or any construction or cast failure
     * gives null.
     */
    private static MessagingService loadService(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor();
            return (MessagingService) ctor.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false until registerToMessaging has loaded a service.
     */
    static boolean isMessagingIntent(Intent intent) {
        MessagingService service = messagingService;
        return service != null && service.isMessagingIntent(intent);
    }

    static void dispatchIntent(Intent intent) {
        MessagingService service = messagingService;
        if (service == null) return;
        service.onIntentReceived(intent);
    }

    static void registerToMessaging(Context context) {
        // Once a service is loaded, later calls skip reflection and only register again.
        if (messagingService == null) {
            messagingService = loadService("hr.zalritro.arthur.services.google.FCMIntentService");
        }
        if (messagingService == null) {
            messagingService = loadService("hr.zalritro.arthur.services.huawei.HuaweiMessageService");
        }
        MessagingService service = messagingService;
        if (service == null) return;
        service.registerToMessaging(context);
    }
}
