package com.solrelio.wlmediamanager;

/**
 * Binder stub that forwards channel configuration changes to the local observer.
 */
class WLAudioManager$2 extends com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver.Stub {
    IChannelConfigObserver observer;

    @Override
    public void onChannelConfigChanged(WLAudioChannelConfig config) {
        observer.onChannelConfigChanged(config);
    }
}
