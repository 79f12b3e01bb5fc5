/*
 * Plays a whole buffer of audio data through a WLAudioStream tied to the focus bridge that is
 * current in WLAndroidAudioManager. StaticThread does the work: it reattaches the stream at the
 * head of the current bridge, checks that the bridge has a base stream and holds focus, and
 * requests focus for the stream. It then unpauses the stream, writes every chunk of audioData and
 * ends with writeData(null, -1). Any IllegalStateException on that path detaches and pauses the
 * stream, and playState and playThread are reset however the thread ends.
 */
package com.solrelio.wlmediamanager.wrapper;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class WLAudioTrack {
    
    private WLAudioStream stream;
    /**
     * 3 while the thread writes and 1 once it finishes or fails.
     */
    private int playState;
    private Thread playThread;
    /**
     * Replaced on each play, so the stream follows whichever bridge is current at that moment.
     */
    private WLAudioFocusNotificationBridge focusBridge;
    
    private class StaticThread extends Thread {
        WLAudioTrack track;
        WLAudioStream stream;
        
        @Override
        public void run() {
            MCSLogger.logInfo("WLAudioTrack", "MODE_STATIC: starting write data...");
                
            try {         
                // Detached from the previous bridge first, because the current bridge may be a
                // different one.
                if (track.focusBridge != null) {
                    track.focusBridge.removeStream(track.stream);
                }
                
                track.focusBridge = WLAndroidAudioManager.getInstance().getCurrentBridge();
                
                if (track.focusBridge!= null) {
                    // At the head, the stream's focus events are now forwarded by the bridge in
                    // place of its base stream's.
                    track.focusBridge.moveStreamToTop(track.stream);
                }
                
                if (track.focusBridge == null || track.focusBridge.getBaseStream() == null ) {
                    throw new IllegalStateException("WLAudioTrack: does not focus bridge");
                }
                
                // hasFocus reflects the last forwarded event, so a bridge that has not received a
                // gain event fails here.
                if (!track.focusBridge.hasFocus()) {
                    throw new IllegalStateException("WLAudioTrack: does not have audio focus");
                }
                
                EAudioFocusState result = WLAudioManager.getInstance().requestAudioFocus(stream);
                if (result == EAudioFocusState.AF_Blocked_Permission) {
                    throw new IllegalStateException("WLAudioTrack: could not get audio focus");
                }

                stream.pauseStream(false);
                // playing
                track.playState = 3;
                
                // write the data...
                for (byte[] b: track.audioData) {
                    stream.writeData(b, b.length);
                }
                stream.writeData(null, -1);
                
            } catch (IllegalStateException ex) {
                MCSLogger.logError("WLAudioTrack", "play() ", ex);
                // Detached again, so the bridge forwards its base stream's focus events.
                if (track.focusBridge != null) {
                    track.focusBridge.removeStream(track.stream);
                }
                try {
                    // Pausing can itself throw IllegalStateException; that is swallowed so it does
                    // not escape run.
                    stream.pauseStream(true);
                } catch (IllegalStateException ex2) {}
            } finally {
                // stopped
                track.playState = 1;
                track.playThread = null;
            }
            
            MCSLogger.logInfo("WLAudioTrack", "MODE_STATIC: done write data...");
        }
        
    }
    
    /**
     * Chunks written in order by StaticThread, each with its full length.
     */
    private byte[][] audioData;
    
}
