// Stand-in for androidx.car.app.Screen (Car App Library, not on Maven Central): one page of the car
// app. Its lifecycle is a real LifecycleRegistry driven by the ScreenManager.
package androidx.car.app;

import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class Screen implements LifecycleOwner {
    private final CarContext mCarContext;
    final LifecycleRegistry mRegistry = LifecycleRegistry.createUnsafe(this);
    ScreenManager.OnScreenResultListener mResultListener;
    Object mResult;
    Template mTemplate;
    boolean mInvalid;

    protected Screen(CarContext carContext) {
        mCarContext = carContext;
    }

    public final CarContext getCarContext() {
        return mCarContext;
    }

    public final ScreenManager getScreenManager() {
        return mCarContext.getCarService(ScreenManager.class);
    }

    public Lifecycle getLifecycle() {
        return mRegistry;
    }

    /** Only marks the screen: the host asks for a new template the next time it draws it. */
    public final void invalidate() {
        mInvalid = true;
    }

    public final void finish() {
        getScreenManager().remove(this);
    }

    public void setResult(Object result) {
        mResult = result;
    }

    public abstract Template onGetTemplate();
}
