// Stand-in for androidx.car.app.Session (Car App Library, not on Maven Central): one car display
// connection. Its lifecycle is a real LifecycleRegistry, so observers added late still get the
// events already passed; its top screen follows it.
package androidx.car.app;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class Session implements LifecycleOwner {
    private final LifecycleRegistry mRegistry = LifecycleRegistry.createUnsafe(this);
    private final CarContext mCarContext = new CarContext(this);
    int mDisplayType;

    public Lifecycle getLifecycle() {
        return mRegistry;
    }

    public final CarContext getCarContext() {
        return mCarContext;
    }

    public abstract Screen onCreateScreen(Intent intent);

    public void onNewIntent(Intent intent) {
    }

    public void onCarConfigurationChanged(Configuration newConfiguration) {
    }

    /**
     * As the host starts a session: created, first screen pushed, started and resumed, then the
     * car's surface handed over.
     */
    void create(Intent intent) {
        mRegistry.setCurrentState(Lifecycle.State.CREATED);
        mCarContext.getCarService(ScreenManager.class).push(onCreateScreen(intent));
        moveTo(Lifecycle.State.RESUMED);
        mCarContext.getCarService(AppManager.class).surfaceAvailable(mCarContext);
    }

    void moveTo(Lifecycle.State state) {
        mRegistry.setCurrentState(state);
        mCarContext.getCarService(ScreenManager.class).syncTop();
    }

    void destroy() {
        if (mRegistry.getCurrentState() == Lifecycle.State.DESTROYED) return;
        CarAppService.OPEN_SESSIONS.remove(this);
        mCarContext.getCarService(AppManager.class).surfaceDestroyed();
        mCarContext.getCarService(ScreenManager.class).destroyAll();
        mRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }
}
