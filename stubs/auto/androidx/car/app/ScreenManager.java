// Stand-in for androidx.car.app.ScreenManager (Car App Library, not on Maven Central): the stack of
// screens of a session. The top screen follows the session's lifecycle, the others are stopped; a
// removed screen is destroyed and hands its result to the listener it was pushed with; a screen
// pushed again moves to the top.
package androidx.car.app;

import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayDeque;
import java.util.Deque;

public class ScreenManager {
    public interface OnScreenResultListener {
        void onScreenResult(Object result);
    }

    private final CarContext mCarContext;
    private final Deque<Screen> mStack = new ArrayDeque<>();

    ScreenManager(CarContext carContext) {
        mCarContext = carContext;
    }

    public void push(Screen screen) {
        Screen top = mStack.peek();
        if (top != null) moveTo(top, Lifecycle.State.CREATED);
        mStack.remove(screen);
        mStack.push(screen);
        syncTop();
    }

    public void pushForResult(Screen screen, OnScreenResultListener listener) {
        screen.mResultListener = listener;
        push(screen);
    }

    public void pop() {
        if (mStack.size() > 1) remove(mStack.peek());
    }

    public void popToRoot() {
        while (mStack.size() > 1) remove(mStack.peek());
    }

    public Screen getTop() {
        return mStack.peek();
    }

    public int getStackSize() {
        return mStack.size();
    }

    /** What the host draws: the top screen's template, asked anew only after invalidate(). */
    public Template getTopTemplate() {
        Screen top = mStack.peek();
        if (top.mTemplate == null || top.mInvalid) {
            top.mInvalid = false;
            top.mTemplate = top.onGetTemplate();
        }
        return top.mTemplate;
    }

    void remove(Screen screen) {
        if (mStack.size() <= 1 || !mStack.remove(screen)) return;
        destroy(screen);
        syncTop();
    }

    void syncTop() {
        Lifecycle.State state = mCarContext.mSession.getLifecycle().getCurrentState();
        if (!mStack.isEmpty() && state.isAtLeast(Lifecycle.State.CREATED)) moveTo(mStack.peek(), state);
    }

    void destroyAll() {
        while (!mStack.isEmpty()) destroy(mStack.pop());
    }

    private void destroy(Screen screen) {
        moveTo(screen, Lifecycle.State.DESTROYED);
        if (screen.mResultListener != null) screen.mResultListener.onScreenResult(screen.mResult);
    }

    private static void moveTo(Screen screen, Lifecycle.State state) {
        if (screen.mRegistry.getCurrentState() == Lifecycle.State.INITIALIZED) {
            if (state == Lifecycle.State.DESTROYED) return;
        }
        screen.mRegistry.setCurrentState(state);
    }
}
