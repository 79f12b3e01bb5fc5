package com.solrelio.wrapped.weblink.sdk.widgets;

import android.view.Choreographer;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.sdk.WEBLINK;

/**
 * Runs once per frame while playing. It feeds the surface timestamp to time sync and steers the
 * player's frame delay from a rolling average, then ends itself when playback stops.
 */
class WLVideoView$1 implements Choreographer.FrameCallback {
    WLVideoView videoView;


    @Override
    public void doFrame(long l) {
        if ((videoView).mediaPlayer != null && (videoView).mediaPlayer.isPlaying() && (videoView).textureView != null) {

            long timestamp = -1L;
            if ((videoView).textureView.getSurfaceTexture() != null) {
                // Converts nanoseconds to microseconds: 5000000000 ns becomes 5000000 µs. With no
                // texture it stays -1, so the delta is negative and skipped.
                timestamp = (videoView).textureView.getSurfaceTexture().getTimestamp() / 1000;
            }

            WEBLINK.getTimeSync().updateTimestamp(timestamp);
            long mcsNow = WEBLINK.getTimeSync().getReferenceTime();
            if ( mcsNow >= 0 ) {
                long deltaTime = timestamp - mcsNow;
                // Only deltas from 0 to 333333 µs, about a third of a second, are averaged.
                if (deltaTime >= 0 && deltaTime <= 333333 ) {
                    videoView.frameTimeAverage.add(deltaTime);
                    videoView.mediaPlayer.setFrameDelay(videoView.frameTimeAverage.getAverage());
                }
            }

            Choreographer.getInstance().postFrameCallback(this);

        } else {
            MCSLogger.logInfo("ContentValues", "fc: ending!");
            // Cleared so the next playback starts a fresh average.
            videoView.frameTimeAverage.reset();
        }
    }
}
