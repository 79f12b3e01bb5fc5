package com.bosch.myspin.serversdk;

import androidx.annotation.MainThread;

/**
 * The method is invoked on the main thread when the push-to-talk key is pressed and released.
 */
public interface PushToTalkListener {

    /**
     * Call back when the push to talk key is pressed and release.
     */
    @MainThread
    void onPushToTalkEvent();
}
