// Stand-in for the mySPIN server SDK's audio focus listener (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;

public interface AudioFocusListener {
    void onAudioFocusChanged(AudioType type, AudioStatus status, AudioRequestResult result);
}
