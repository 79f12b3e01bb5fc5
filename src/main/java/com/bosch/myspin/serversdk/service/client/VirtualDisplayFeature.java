package com.bosch.myspin.serversdk.service.client;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.HierarchyListenerAttacher;
import com.bosch.myspin.serversdk.ScreenCaptureManager;
import com.bosch.myspin.serversdk.utils.Logger;
import com.bosch.myspin.serversdk.KeyboardHandler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is a helper class that can be used to pass on various events that can influence
 * a virtual display.
 * <p>
 *     In order to use your Presentation as a mySPIN display, you need to call
 * {@link #enableVirtualDisplay2(ScreenCaptureManager, Class, Class[])} with the
 * {@link Activity activity} that starts the Presentation.
 * </p>
 */
@MainThread
public final class VirtualDisplayFeature {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.VirtualDisplay;
    /**
     * Holds activity classes, not instances, so registration matches any instance of the exact
     * class.
     */
    private ArrayList hostActivities = new ArrayList();
    private boolean connected;
    private boolean activityResumed;
    private HierarchyListenerAttacher hierarchyListenerRegistry = new HierarchyListenerAttacher();
    private KeyboardHandler mySpinConnection;
    private Handler handler;
    private Window presentationWindow;
    private ViewGroup.OnHierarchyChangeListener hierarchyChangeListener
            = new ViewGroup.OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            // Forwards the parent that gained a child, not the child itself. Removals are not
            // forwarded.
            mySpinConnection.onViewAdded(parent);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

        }
    };

    final void onActivityResumed() {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onActivityResumed");
        activityResumed = true;
    }

    final void onDisconnected() {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onDisconnected");
        connected = false;
        // Handler is cleared here. onPresentationStarted rejects calls while disconnected, so it
        // never posts to a null handler.
        handler = null;
    }

    final void onConnected(KeyboardHandler mySpinConnection, Handler handler) {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onConnected");
        connected = true;
        this.mySpinConnection = mySpinConnection;
        this.handler = handler;
    }

    final void onActivityPaused() {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onActivityPaused");
        activityResumed = false;
    }

    /**
     * Registers the activities that may host the presentation used as a VirtualDisplay on mySPIN.
     * <p>
     * At least one host activity has to be given. If mySPIN is connected, the virtual
     * display is requested right away.
     * </p>
     *
     * @param screenCaptureManager Screen capture manager that provides the token.
     * @param firstActivity    First to register.
     * @param hostActivityList All activities hosting the presentation.
     * @return the screen capture token.
     */
    @SafeVarargs
    public final String enableVirtualDisplay2(final ScreenCaptureManager screenCaptureManager,
                                              Class<? extends Activity> firstActivity, Class<? extends Activity>... hostActivityList) {
        Logger.logDebug(logComponent,
                String.format("%s enableVirtualDisplay() called: " +
                                "firstActivity = [%s], hostActivityList.length = [%s]", "VirtualDisplayFeature/",
                        firstActivity, hostActivityList.length));
        // Runs before argument validation, so the token is ensured even when the call then throws.
        screenCaptureManager.ensureToken();

        // Only rejects the case where both are absent. A null firstActivity with a non-empty list
        // passes and is added as null.
        if (firstActivity == null && hostActivityList.length == 0) {
            throw  new IllegalArgumentException("mySPIN display should be requested with at least one host activity.");
        }

        // Replaces any earlier registration instead of extending it.
        hostActivities = new ArrayList(Arrays.asList(hostActivityList));
        hostActivities.add(firstActivity);
        // The display is requested here only when already connected. The token is returned either
        // way.
        if (connected) {
            screenCaptureManager.onVirtualDisplayRequested();
        }
        return screenCaptureManager.getToken();
    }



    final boolean isRegisteredHostActivity(Activity activity) {
        return hostActivities.contains(activity.getClass());
    }

    /**
     * Must be called immediately after you show your Presentation.
     * <p>
     *     This is the counterpart of {@link #onPresentationStopped(Window)}. These two
     *     methods must be called one after another to make sure the app state is
     *     clean at any given time.
     * </p>
     * <p>
     *     mySPIN must be connected and the host activity must be resumed.
     * </p>
     * @param window Presentation's window.
     * @param hostActivity The activity that the presentation has been shown.
     * @param screenCaptureManager Screen capture manager that starts the capture.
     */
    public final void onPresentationStarted(Window window,
                                            Activity hostActivity, final ScreenCaptureManager screenCaptureManager) {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onPresentationStarted");
        if (window == null) {
            throw new IllegalArgumentException("presentation must not be null.");
        }
        if (hostActivity == null) {
            throw new IllegalArgumentException("hostActivity must not be null.");
        }
        if (!connected) {
            throw new IllegalStateException("mySPIN is not connected");
        }
        // Compares exact classes, so a subclass of a registered activity is rejected.
        if (!hostActivities.contains(hostActivity.getClass())) {
            throw new IllegalStateException("Presentation's host activity was not "
                    + "registered with requestMySpinDisplay");
        }
        if (!activityResumed) {
            throw new IllegalStateException("Presentation must be started after the activity " +
                    "is resumed.");
        }
        // Stored before the connection is notified, so getPresentationWindow already returns this
        // window during that callback.
        presentationWindow = window;
        final View rootView = window.getDecorView().getRootView();
        // The hierarchy listener is attached only when the root is a ViewGroup. Otherwise view
        // additions are not reported.
        if (rootView instanceof ViewGroup) {
            final ViewGroup rootViewGroup = (ViewGroup) rootView;
            hierarchyListenerRegistry.setHierarchyChangeListener(hierarchyChangeListener);
            hierarchyListenerRegistry.attach(rootViewGroup);
        }
        mySpinConnection.onPresentationStarted(presentationWindow);
        // Capture starts in a later handler message. Connection is checked again there because a
        // disconnect may arrive in between.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    screenCaptureManager.startCapture(2);
                }
            }
        });
    }

    /**
     * @param window Dismissed presentation's window.
     */
    public final void onPresentationStopped(Window window) {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onPresentationStopped");
        if (window == null) {
            throw new IllegalArgumentException("presentation window must not be null.");
        }
        // Identity comparison. Stopping a different window, or stopping twice, throws before any
        // state changes.
        if (presentationWindow != window) {
            throw new IllegalStateException("Stopped presentationWindow " +
                    "is not the started presentationWindow.");
        }
        presentationWindow = null;
         final View rootView = window.getDecorView().getRootView();
        if (rootView instanceof ViewGroup) {
            final ViewGroup rootViewGroup = (ViewGroup) rootView;
            hierarchyListenerRegistry.detach(rootViewGroup);
            // The listener is cleared only after detaching from the root view.
            hierarchyListenerRegistry.setHierarchyChangeListener(null);
        }
        mySpinConnection.onPresentationStopped();
    }

    final Window getPresentationWindow() {
        return presentationWindow;
    }

}
