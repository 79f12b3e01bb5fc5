/*
 * Runnable, posted to an activity's decor view, that calls ConnectedWindowManager.dismiss for that
 * activity when it runs on the main thread.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.app.Activity;

final class DismissRunnable implements Runnable {
    final ConnectedWindowManager manager;
    final Activity activity;

    DismissRunnable(ConnectedWindowManager manager, Activity ownerActivity) {
        this.manager = manager;
        this.activity = ownerActivity;
    }

    @Override
    public final void run() {
        manager.dismiss(activity);
    }
}
