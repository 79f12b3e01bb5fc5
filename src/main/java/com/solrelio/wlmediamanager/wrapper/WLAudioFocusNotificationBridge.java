/*
 * Turns focus events from WLAudioManager streams into calls on one Android
 * OnAudioFocusChangeListener. Each bridge holds a base stream, set by WLAndroidAudioManager, and a
 * stack of track streams attached by WLAudioTrack, with the most recently played at the head.
 * Focus events are forwarded only for the head stream, or for the base stream when no track is
 * attached. The constructor turns the Android stream type and duration hint into a focus type and
 * the focus state handed to startAudioStream. Repeated identical Android focus values are dropped
 * by remembering the last one sent.
 */
package com.solrelio.wlmediamanager.wrapper;

import android.media.AudioManager;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.IWLAudioStreamNotification;
import com.solrelio.wlmediamanager.WLAudioFormat;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.LinkedList;

class WLAudioFocusNotificationBridge
{
    /**
     * The shared notification that WLAndroidAudioManager passes to startAudioStream for this
     * bridge's base stream.
     */
    private final IWLAudioStreamNotification streamNotification;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Used to request focus while the bridge is not in a gain state; null until set, and null
     * again after release or clearBaseStream.
     */
    private WLAudioStream baseStream;
    
    
    /**
     * Session type passed to startAudioStream, set by the constructor from streamType.
     */
    int focusType = 1;
    /**
     * The last value passed to the listener, 0 until the first forwarded event; Android gains are
     * positive and losses negative.
     */
    private int lastNotifiedState;
    private int streamType;
    private int durationHint;
    /**
     * Focus state handed to startAudioStream for the base stream, derived from durationHint.
     */
    EAudioFocusState grantedFocus = EAudioFocusState.AF_Blocked_Permission;
    /**
     * The latest focus state forwarded for the head or base stream; it starts blocked, so the
     * first requestFocus goes through the base stream.
     */
    EAudioFocusState focusState = EAudioFocusState.AF_Blocked_Permission;
    
    /**
     * Track streams with the active one at the head, kept by moveStreamToTop and removeStream.
     */
    private LinkedList streams = new LinkedList();
    
    WLAudioFocusNotificationBridge (  IWLAudioStreamNotification notification, 
                                      AudioManager.OnAudioFocusChangeListener listener, 
                                      int streamType, int durationHint) {
        streamNotification = notification;
        focusListener      = listener;
        this.streamType = streamType;
        this.durationHint = durationHint;
        
        // map the Android stream type to the session type of the dummy focus stream
        switch(streamType) {
        // Example: STREAM_RING gives 6, STREAM_VOICE_CALL gives 5, STREAM_MUSIC gives 2, and any
        // stream type not listed gives 1.
        case AudioManager.STREAM_ALARM:
        case AudioManager.STREAM_RING:
        case AudioManager.STREAM_DTMF:
        case AudioManager.STREAM_NOTIFICATION:
            focusType = 6;
            break;
            
        case AudioManager.STREAM_VOICE_CALL:
            focusType = 5;
            break;
            
        case AudioManager.STREAM_MUSIC:
            focusType = 2;
            break;
            
        default:
            focusType = 1;
            break;
        }
        
        // AUDIOFOCUS_GAIN, AUDIOFOCUS_GAIN_TRANSIENT and any unlisted hint all give
        // AF_Gain_Exclusive; only the may-duck and transient-exclusive hints get their own states.
        switch (durationHint) {
        case AudioManager.AUDIOFOCUS_GAIN:
            grantedFocus = EAudioFocusState.AF_Gain_Exclusive;
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            grantedFocus = EAudioFocusState.AF_Gain_Exclusive;
            break;
            
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            grantedFocus = EAudioFocusState.AF_Gain_TransientMay_Duck;
            break;
            
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            grantedFocus = EAudioFocusState.AF_Gain_TransientExclusive;
            break;
            
        default:
            grantedFocus = EAudioFocusState.AF_Gain_Exclusive;
        }
    }
    
    /**
     * Abandons focus for each attached track stream, then closes the base stream. An
     * IllegalStateException from any one of these is logged, so one failing stream does not stop
     * the rest, and baseStream is nulled even when closing throws.
     */
    public void release() {
        for (WLAudioStream stream : (LinkedList<WLAudioStream>)streams) {
            try {
                WLAudioManager.getInstance().abandonAudioFocus(stream);
            } catch (IllegalStateException e) {
                MCSLogger.logError("WLAudioFocusNotificationBridge", "abandonAudioFocus", e);
            }
        }
        streams.clear();
        
        try {
            if (baseStream != null) {
                baseStream.closeStream();
            }
        } catch (IllegalStateException e) {
            MCSLogger.logError("WLAudioFocusNotificationBridge", "abandonAudioFocus", e);
        } finally {
            baseStream = null;
        }
    }
    
    /**
     * Removing first keeps each stream in the list once, and pushing places it at the head, where
     * dispatchFocusChange and requestFocus look.
     */
    void moveStreamToTop(WLAudioStream stream) {
        streams.remove(stream);
        streams.push(stream);
    }
    
    public int getFocusType() {
        return focusType;
    }
    
    WLAudioStream getBaseStream() {
        return baseStream;
    }
    
    public int getLastNotifiedState() {
        return lastNotifiedState;
    }

    public IWLAudioStreamNotification getNotification() {
        return streamNotification;
    }

    public EAudioFocusState getGrantedFocus() {
        return grantedFocus;
    }

    /**
     * Only the four gain states count; AF_Blocked_Permission, the initial state and every loss
     * state return false.
     */
    public boolean hasFocus() {
        switch(focusState) {
            case AF_Gain_Exclusive:
            case AF_Gain_MayDuck:
            case AF_Gain_TransientExclusive:
            case AF_Gain_TransientMay_Duck:
                return true;
            default:
                return false;
        }
    }
    
    public boolean containsStream(WLAudioStream stream) {
        return streams.contains(stream);
    } 
    
    /**
     * Called on every bridge for every focus event, so it filters. Gain states also make this
     * bridge current in WLAndroidAudioManager, so that tracks started afterwards attach here.
     */
    public void dispatchFocusChange(WLAudioStream wlAudioStream, EAudioFocusState eAudioFocusState) {
        WLAudioStream topStream = (WLAudioStream)streams.peek();
        
        // Example: with tracks A (at the head) and B attached, an event for B or for the base
        // stream is ignored; with no track attached, only base stream events pass.
        if (topStream == wlAudioStream || (topStream == null && wlAudioStream == baseStream)) {
            // 0 is kept for states the switch does not map.
            int androidFocus = 0;
            boolean ignoredStateChange;
            
            switch (eAudioFocusState) {
                case AF_Loss:
                    androidFocus = AudioManager.AUDIOFOCUS_LOSS;
                    break;
                    
                case AF_Gain_Exclusive:
                // Exclusive and may-duck gains both become plain AUDIOFOCUS_GAIN.
                case AF_Gain_MayDuck:
                    WLAndroidAudioManager.getInstance().setCurrentBridge(this);
                    androidFocus = AudioManager.AUDIOFOCUS_GAIN;
                    break;
                    
                case AF_Gain_TransientExclusive:
                    WLAndroidAudioManager.getInstance().setCurrentBridge(this);
                    androidFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                    break;
                    
                case AF_Gain_TransientMay_Duck:
                    WLAndroidAudioManager.getInstance().setCurrentBridge(this);
                    androidFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                    break;
                    
                case AF_Loss_Transient:
                    androidFocus = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                    break;
                    
                case AF_Loss_TransientCanDuck:
                    androidFocus = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    break;

                // AF_Loss_MayDuck is reported to the listener as a full loss.
                case AF_Loss_MayDuck:
                    androidFocus = AudioManager.AUDIOFOCUS_LOSS;
                    break;

                default:
                    androidFocus = 0;
                    break;
            }
            
            // Example: AF_Loss followed by AF_Loss_MayDuck both map to AUDIOFOCUS_LOSS, so only
            // the first reaches the listener.
            ignoredStateChange = (lastNotifiedState == androidFocus);
            
            MCSLogger.logInfo("WLAudioFocusNotificationBridge", "new bridge focus state=" + androidFocus + " willNotify=" + !ignoredStateChange);
            
            if (!ignoredStateChange) {
                focusListener.onAudioFocusChange(androidFocus);
            }

            // Recorded even when the call was skipped; WLAndroidAudioManager reads it to decide
            // whether a repeat request is already granted.
            lastNotifiedState = androidFocus;
            focusState = eAudioFocusState;
        }
        
    }
    
    /**
     * Any bridge may receive this. Once the head is removed, focus events for the next stream
     * down, or for the base stream, are forwarded.
     */
    public void handleStreamClosed(int id, WLAudioStream context, int sessionType) {
        MCSLogger.logInfo("WLAudioFocusNotificationBridge", "onAudioStreamClosed id=" + id);
        removeStream(context);
    }
    
    public void handleStreamStarted(int id, WLAudioFormat format, WLAudioStream wlAudioStream) {
    }
    
    void setBaseStream(WLAudioStream stream) {
        baseStream = stream;
    }
        
    /**
     * Used when the IWLAudioManager changes; unlike release, it does not close the stream it
     * forgets.
     */
    void clearBaseStream() {
        baseStream = null;
    }
        
    /**
     * Does nothing when the stream is not in the list.
     */
    void removeStream(WLAudioStream stream) {
        streams.remove(stream);
    }
    
    /**
     * Outside a gain state, focus is first requested for the base stream, and the call returns
     * AF_Blocked_Permission if that is blocked or no base stream exists. If a track is attached,
     * the head track is then requested and its result is returned. In a gain state only the head
     * track is asked, so with no track attached the result stays AF_Blocked_Permission.
     */
    public EAudioFocusState requestFocus() {
        EAudioFocusState result = EAudioFocusState.AF_Blocked_Permission;
        
        switch (focusState) {
            case AF_Loss:
            case AF_Loss_Transient:
            case AF_Loss_TransientCanDuck:
            case AF_Loss_MayDuck:
            case AF_Blocked_Permission:
                if (getBaseStream()!= null) {
                    MCSLogger.logInfo("WLAudioFocusNotificationBridge", "requestAudioFocus: requesting for base stream.");
                    result = WLAudioManager.getInstance().requestAudioFocus(getBaseStream());
                } else {
                    MCSLogger.logInfo("WLAudioFocusNotificationBridge", "requestAudioFocus: cannot request base stream.");
                }
                // Also covers a missing base stream, because result is still at its initial
                // blocked value then.
                if (result == EAudioFocusState.AF_Blocked_Permission) {
                    MCSLogger.logFormatted(MCSLogger.warningLevel, "WLAudioFocusNotificationBridge", "DummyStream is blocked");
                    return result;
                }
                
                break;
            default:
                break;
        }
        
        // The head track's result replaces the base stream's.
        WLAudioStream top = (WLAudioStream)streams.peek();
        if (top!= null){
            MCSLogger.logInfo("WLAudioFocusNotificationBridge", "requestAudioFocus: requesting for top stream.");
            result = WLAudioManager.getInstance().requestAudioFocus(top);
        }
        
        return result;
    }

    
    
}
