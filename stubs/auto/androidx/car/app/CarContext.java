// Stand-in for androidx.car.app.CarContext (Car App Library, not on Maven Central): the context of
// one car session. It wraps the car app service and holds one instance of each car service.
package androidx.car.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import java.util.HashMap;
import java.util.Map;

public class CarContext extends ContextWrapper {
    public static final String ACTION_NAVIGATE = "androidx.car.app.action.NAVIGATE";
    /** The car API level that this stand-in host offers. */
    static final int HOST_API_LEVEL = 7;

    final Session mSession;
    private final Map<Class<?>, Object> mServices = new HashMap<>();

    CarContext(Session session) {
        super(null);
        mSession = session;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }

    public <T> T getCarService(Class<T> serviceClass) {
        Object service = mServices.get(serviceClass);
        if (service == null) {
            try {
                service = serviceClass == ScreenManager.class ? new ScreenManager(this)
                        : serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a car service: " + serviceClass, e);
            }
            mServices.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    public int getCarAppApiLevel() {
        return HOST_API_LEVEL;
    }

    /** The host closes the car app: its session ends. */
    public void finishCarApp() {
        mSession.destroy();
    }

    /**
     * A notification action asks the host to bring the car app forward: the open main-display
     * session of the service named by appIntent gets appIntent and resumes.
     */
    public static void startCarApp(Intent notificationIntent, Intent appIntent) {
        for (Session session : CarAppService.OPEN_SESSIONS.toArray(new Session[0])) {
            if (session.mDisplayType == SessionInfo.DISPLAY_TYPE_MAIN
                    && session.getCarContext().getBaseContext().getClass().getName()
                            .equals(appIntent.getComponent().getClassName())) {
                session.onNewIntent(appIntent);
                session.moveTo(Lifecycle.State.RESUMED);
            }
        }
    }
}
