// Stand-in for the WebLink media manager's stream listener (not in the tree, served by no registry).
package com.solrelio.wlmediamanager;

public interface IWLAudioStreamNotification {
    void onAudioFocusChanged(WLAudioStream stream, EAudioFocusState state);

    void onAudioStreamClosed(int streamId, WLAudioStream stream, int event);

    void onAudioStreamStarted(int sessionId, WLAudioFormat format, WLAudioStream stream);
}
