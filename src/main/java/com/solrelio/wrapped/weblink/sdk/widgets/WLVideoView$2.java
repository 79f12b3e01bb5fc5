package com.solrelio.wrapped.weblink.sdk.widgets;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

/**
 * Pauses on focus loss and resumes on regain only after a transient loss. Pausing mediaPlayer
 * directly leaves videoView's state field unchanged.
 */
class WLVideoView$2 implements AudioManager.OnAudioFocusChangeListener {
    WLVideoView videoView;


    @Override
    public void onAudioFocusChange(final int focusChange) {
        MCSLogger.logInfo("ContentValues", "received focus change: "+ focusChange);

        try {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if  (videoView.mediaPlayer.isPlaying()) {
                    videoView.mediaPlayer.pause();
                    MCSLogger.logInfo("ContentValues", "focus change... paused!");
                    videoView.resumeOnFocus = true;
                }
            } else  if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resuming goes through start(), which runs on the main thread and asks for focus
                // again.
                if  (videoView.resumeOnFocus) {
                    // Resume playback on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.start();
                            videoView.onPlaybackStarted();
                        }
                    });
                }
                // Cleared on every gain, so a later gain does not resume again.
                videoView.resumeOnFocus = false;
            } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
                // A permanent loss gives focus up and never resumes.
                videoView.audioManager.abandonAudioFocus(videoView.audioFocusListener);

                if  (videoView.mediaPlayer.isPlaying()) {
                    videoView.mediaPlayer.pause();
                    MCSLogger.logInfo("ContentValues", "focus change... paused!");
                }

                videoView.resumeOnFocus = false;
            } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ) {
                if (videoView.mediaPlayer.isPlaying()) {
                    videoView.mediaPlayer.pause();
                    MCSLogger.logInfo("ContentValues", "focus change... paused!");
                    videoView.resumeOnFocus = true;
                }
            }
        } catch ( IllegalStateException e) {
            MCSLogger.logError("ContentValues", "m_afChangeListener... error!", e);
        }
    }
}
