package com.bosch.myspin.serversdk;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.UiThread;

import java.util.WeakHashMap;

/**
 * Storage for {@link View.OnTouchListener}, {@link View.OnFocusChangeListener} and {@link ViewGroup.OnHierarchyChangeListener}s of views.
 */
@UiThread
public final class ViewListenerRegistry {

    /**
     * Created lazily by getInstance. Only getInstance is synchronized and the maps are not, so all
     * other calls belong on the UI thread.
     */
    private static ViewListenerRegistry instance;

    /**
     * Views are weak keys, so a registration does not keep a view alive. Its entry disappears once
     * the view is collected. A listener that references its own view keeps the entry alive.
     */
    private final WeakHashMap<View, View.OnTouchListener> touchListeners = new WeakHashMap<>();
    private final WeakHashMap<View, View.OnFocusChangeListener> focusChangeListeners = new WeakHashMap<>();
    private final WeakHashMap<View, ViewGroup.OnHierarchyChangeListener> hierarchyChangeListeners = new WeakHashMap<>();

    /**
     * Private constructor to avoid multiple instances.
     */
    private ViewListenerRegistry() {
    }

    /**
     * Method provides access to the singleton instance of the class.
     * @return singleton instance of the class
     */
    public static synchronized ViewListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ViewListenerRegistry();
        }
        return instance;
    }

    /**
     * Returns null when no listener of this kind was registered for the view.
     */
    public final ViewGroup.OnHierarchyChangeListener getHierarchyChangeListener(final View view) {
        return hierarchyChangeListeners.get(view);
    }

    /**
     * Returns the {@link View.OnTouchListener} that was earlier registered for this view, if any.
     * @param v the view
     * @return the registered {@link View.OnTouchListener} or null if none was registered for this view
     */
    public final View.OnTouchListener getTouchListener(final View v) {
        return touchListeners.get(v);
    }

    /**
     * Registers a {@link View.OnTouchListener} for a specific view, for later reference.
     * @param view     the view to register for
     * @param listener the listener to register
     */
    public final void setTouchListener(final View view, final View.OnTouchListener listener) {
        // Nulls are rejected, so a null from a getter always means nothing was registered.
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // A second registration for the same view replaces the first. Only one listener of each
        // kind is kept per view.
        touchListeners.put(view, listener);
    }

    /**
     * Registers a {@link View.OnFocusChangeListener} for a specific view, for later reference.
     * @param view     the view to register for
     * @param listener the listener to register
     */
    public final void setFocusChangeListener(final View view, final View.OnFocusChangeListener listener) {
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        focusChangeListeners.put(view, listener);
    }

    /**
     * Returns the {@link View.OnFocusChangeListener} that was earlier registered for this view, if any.
     * @param view the view
     * @return the registered {@link View.OnFocusChangeListener} or null if none was registered for this view
     */
    public final View.OnFocusChangeListener getFocusChangeListener(final View view) {
        return focusChangeListeners.get(view);
    }

    /**
     * Registers a {@link ViewGroup.OnHierarchyChangeListener} for a specific view, for later reference.
     * @param view     the view to register for
     * @param listener the listener to register
     */
    public final void setHierarchyChangeListener(final View view, final ViewGroup.OnHierarchyChangeListener listener) {
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        hierarchyChangeListeners.put(view, listener);
    }
}
