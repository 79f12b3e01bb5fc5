/*
 * Declares a single callback that receives a WLAudioChannelConfig; WLAudioManager's observer stub
 * forwards to it.
 */
package com.solrelio.wlmediamanager;

public interface IChannelConfigObserver {
    public void onChannelConfigChanged(WLAudioChannelConfig channelConfig);
}
