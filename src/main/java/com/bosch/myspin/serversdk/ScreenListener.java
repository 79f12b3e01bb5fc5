package com.bosch.myspin.serversdk;

import android.os.Handler;

/**
 * Interface for being notified about changes of the screen / content view.
 */
public interface ScreenListener {

    /**
     * Called with a new state.
     */
    void onState(int state);

    /**
     * Called when the view is shown.
     */
    void onShow();

    /**
     * Called when the view is hidden.
     */
    void onHide();

    /**
     * Called when the view gets destroyed.
     */
    void onDestroy();

    /**
     * @return handler to run on
     */
    Handler getHandler();
}
