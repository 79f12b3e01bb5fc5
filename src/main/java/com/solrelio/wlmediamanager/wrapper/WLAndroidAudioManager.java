/*
 * Maps Android-style audio focus requests, keyed by each OnAudioFocusChangeListener, onto
 * WLAudioManager streams. Each listener gets one WLAudioFocusNotificationBridge, which holds a
 * base stream used to request focus. One shared streamNotification receives stream events from
 * WLAudioManager and passes each event to every registered bridge, and each bridge decides whether
 * the event concerns it. bridgeStack orders bridges by most recent request. currentBridge names
 * the bridge that tracks attach to when they start playing, and bridges also set it themselves
 * when they gain focus. All of this state lives in the singleton returned by getInstance.
 */
package com.solrelio.wlmediamanager.wrapper;

import android.media.AudioManager;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.IWLAudioStreamNotification;
import com.solrelio.wlmediamanager.WLAudioFormat;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WLAndroidAudioManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private final static WLAndroidAudioManager instance = new WLAndroidAudioManager();
    
    public static WLAndroidAudioManager getInstance() {
        return instance;
    }
    
    /**
     * Keyed by listener, with one bridge per listener, so a repeat request reuses the bridge
     * instead of opening a second base stream.
     */
    private final Map bridgesByListener = new HashMap();
    /**
     * The most recently requested bridge sits at the head, because push adds at the front;
     * abandonAudioFocus falls back to that head when the current bridge leaves.
     */
    private final LinkedList bridgeStack = new LinkedList();
    /**
     * Read by WLAudioTrack's play thread to attach its stream; it is null before any request and
     * after the last bridge is abandoned.
     */
    private WLAudioFocusNotificationBridge currentBridge = null;
    /**
     * The IWLAudioManager seen on the last repeat request; when a different instance appears, the
     * bridge's base stream is cleared and restarted.
     */
    private IWLAudioManager audioManager = null;
    
    private final IWLAudioStreamNotification streamNotification = new IWLAudioStreamNotification() {
        @Override
        public void onAudioFocusChanged(WLAudioStream wlAudioStream, EAudioFocusState eAudioFocusState) {
            // Iterates a copy, so a listener callback that requests or abandons focus (and so
            // changes the map) cannot break this loop with a ConcurrentModificationException.
            LinkedList<WLAudioFocusNotificationBridge> streams = new LinkedList<WLAudioFocusNotificationBridge>(bridgesByListener.values());
            for (WLAudioFocusNotificationBridge bridge : streams) {
                bridge.dispatchFocusChange(wlAudioStream, eAudioFocusState);
            }
        }

        @Override
        public void onAudioStreamClosed(int i, WLAudioStream wlAudioStream, int i1) {
            // Every bridge drops the closed stream from its track list, and bridges that never
            // held it are unaffected.
            LinkedList<WLAudioFocusNotificationBridge> streams = new LinkedList<WLAudioFocusNotificationBridge>(bridgesByListener.values());
            for (WLAudioFocusNotificationBridge bridge : streams) {
                bridge.handleStreamClosed(i, wlAudioStream, i1);
            }
        }

        @Override
        public void onAudioStreamStarted(int i, WLAudioFormat WLAudioFormat, WLAudioStream wlAudioStream) {
            // Forwarded to each bridge, although handleStreamStarted has an empty body.
            LinkedList<WLAudioFocusNotificationBridge> streams = new LinkedList<WLAudioFocusNotificationBridge>(bridgesByListener.values());
            for (WLAudioFocusNotificationBridge bridge : streams) {
                bridge.handleStreamStarted(i, WLAudioFormat, wlAudioStream);
            }
        }
    };

    /**
     * Package-private so that WLAudioTrack can find the bridge to attach its stream to.
     */
    WLAudioFocusNotificationBridge getCurrentBridge() {
        return currentBridge;
    }

    /**
     * Called by a bridge when it receives a gain event for its head or base stream.
     */
    protected void setCurrentBridge(WLAudioFocusNotificationBridge bridge) {
        currentBridge = bridge;
    }
    
    /**
     * Returns AUDIOFOCUS_REQUEST_GRANTED or AUDIOFOCUS_REQUEST_FAILED, like Android's
     * AudioManager. A known listener is refocused, and its base stream is rebuilt if needed. A new
     * listener gets a new bridge and base stream, and the call fails at once if that stream cannot
     * be started. Either way the bridge moves to the head of bridgeStack, becomes current and asks
     * for focus.
     */
    public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        WLAudioFocusNotificationBridge bridge = null;
        EAudioFocusState result = EAudioFocusState.AF_Blocked_Permission;
        
        // if listener is already registered, refocus
        if (bridgesByListener.containsKey(listener)) {
            bridge = (WLAudioFocusNotificationBridge)bridgesByListener.get(listener);
            
            // if we have it, return that we have anyway...
            if (bridge.getLastNotifiedState() > 0) {
                MCSLogger.logInfo("WLAndroidAudioManager", "requestAudioFocus: still has focus!");
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            
            // Removed here so that the push at the end leaves the bridge in the stack once, at its
            // head.
            bridgeStack.remove(bridge);
            
            MCSLogger.logInfo("WLAndroidAudioManager", "requestAudioFocus: duplicate request! refocusing");
            
            // requesting focus again. Just recreate the needed session and try to get focus...
            IWLAudioManager newAudioManager = WLAudioManager.getInstance().getAudioManager();
            // When the IWLAudioManager instance has changed, the base stream reference is cleared,
            // so the null check below starts a new one.
            if (newAudioManager != null && !newAudioManager.equals(audioManager)) {
                bridge.clearBaseStream();
                audioManager = newAudioManager;
            } else {
                MCSLogger.logFormatted(MCSLogger.ELogType.eError, "WLAndroidAudioManager", "AudioManager interface is null");
            }

            // If this restart returns null, the base stream stays null and requestFocus reports
            // AF_Blocked_Permission for a bridge that is not holding focus.
            if (bridge.getBaseStream() == null) {
                MCSLogger.logInfo("WLAndroidAudioManager", "requestAudioFocus: dummy stream down! recreating");
                AudioFormat format = AudioFormat.getDefaultFormat();
                bridge.setBaseStream(WLAudioManager.getInstance().startAudioStream(
                    bridge.getFocusType(), format, bridge.getGrantedFocus(), bridge.getNotification()));
            }
        } else {
            bridge = new WLAudioFocusNotificationBridge(streamNotification, listener, streamType, durationHint );
            // Registered before its stream is started, so the listener stays in the map even when
            // the start below fails, and a later request takes the refocus branch.
            bridgesByListener.put(listener, bridge);
            
            // Start dummy base stream for audio focus request
            AudioFormat format = AudioFormat.getDefaultFormat();
            // Opened with the default format, the bridge's focus type and granted focus, and the
            // shared streamNotification.
            WLAudioStream stream = WLAudioManager.getInstance().startAudioStream(
                bridge.getFocusType(), format, bridge.getGrantedFocus(), bridge.getNotification());
            bridge.setBaseStream(stream);
            
            if (stream == null) {
                MCSLogger.logInfo("WLAndroidAudioManager", "requestAudioFocus: could not create audio focus context!");
                return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            }
        }
        
        bridgeStack.push(bridge);
        currentBridge = bridge;
        // The result comes from the base stream's request, or from the head track stream's request
        // when a track is attached.
        result = bridge.requestFocus();
        MCSLogger.logInfo("WLAndroidAudioManager", "requestAudioFocus: result " + result);
        
        // Example: a result of AF_Gain_TransientMay_Duck maps to GRANTED, while
        // AF_Blocked_Permission or any loss state maps to FAILED.
        switch (result) {
            case AF_Gain_TransientExclusive:
            case AF_Gain_Exclusive:
            case AF_Gain_MayDuck:
            case AF_Gain_TransientMay_Duck:
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            default:
                return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
    }
    
    /**
     * Releases the listener's bridge, which abandons focus for its track streams and closes its
     * base stream, then forgets the bridge. Returns FAILED only when the listener is not
     * registered.
     */
    public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        WLAudioFocusNotificationBridge bridge = (WLAudioFocusNotificationBridge)bridgesByListener.get(listener);
        if (bridge != null) {
            bridge.release();
            bridgeStack.remove(bridge);
            bridgesByListener.remove(listener);

            if (bridge == currentBridge) {
                // Falls back to the most recently requested remaining bridge, or to null if none
                // is left.
                currentBridge = (WLAudioFocusNotificationBridge)bridgeStack.peek();
            }
            
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        
        MCSLogger.logInfo("WLAndroidAudioManager", "abandonAudioFocus: focus not found");
        return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        
    }
    
}
