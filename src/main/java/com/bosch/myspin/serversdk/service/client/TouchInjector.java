package com.bosch.myspin.serversdk.service.client;

import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.UiThread;

import com.bosch.myspin.serversdk.DensityCalculator;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.ArrayList;

/**
 * Touch injection service. Dispatches a motion event to the presentation view or the activity
 * window, or else to the visible {@link ClientView client views}, topmost first.
 */
@UiThread
final class TouchInjector {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.TouchInjection;

    public static void dispatchMotionEvent(ClientViewTree clientViewTree, Window activityWindow,
                                    MotionEvent event, final float clientScale) {

        // A null event returns early and is never recycled.
        if (event == null) {
            return;
        }
        if (activityWindow != null) {
            final ClientView presentation = clientViewTree.getPresentationView();
            // With an activity window, the presentation view gets the first chance at the event
            // and the window is only the fallback. The event is recycled on both paths.
            if (presentation != null && presentation.getView().dispatchTouchEvent(event)) {
                event.recycle();
            } else {
                activityWindow.superDispatchTouchEvent(event);
                event.recycle();
            }
        } else {
            int i = clientViewTree.getTopVisibleIndex();
            if (i >= 0) {
                ClientView clientView = (ClientView) ((ArrayList) clientViewTree.getViews()).get(i);
                // Dialog views get the unscaled event, and it never falls through to views below
                // them.
                if (clientView.getType() == Type.DIALOG_VIEW) {
                    clientView.getView().dispatchTouchEvent(event);
                    event.recycle();
                } else {
                    // Walk down from the topmost view until one consumes the event.
                    while (!clientView.getView().dispatchTouchEvent(interpolateScale(
                                    clientScale, clientView, event)) && i > 0) {
                        i--;
                        clientView = (ClientView) ((ArrayList) clientViewTree.getViews()).get(i);
                    }
                    // The original event is recycled whether or not any view consumed it. The walk
                    // stops at index 0 either way.
                    event.recycle();
                }
            } else {
                // Recycled even though no view received it.
                event.recycle();
                Logger.logWarning(logComponent, "There is no visible view that can receive the motion event.");
            }
        }
    }

    /**
     * Scales the motion event if the client view requires it.
     * @param clientScale client scale factor
     * @param clientView client view instance
     * @param motionEvent motion event to process
     * @return motion event to inject
     */
    private static MotionEvent interpolateScale(float clientScale, ClientView clientView, MotionEvent motionEvent) {
        MotionEvent event;
        // Without scaling, the caller's own instance is returned. This way the caller's single
        // recycle covers it.
        if (clientView.needsScaling()) {
            event = DensityCalculator.scaleMotionEvent(motionEvent, clientScale);
        } else {
            event = motionEvent;
        }
        return event;
    }

}
