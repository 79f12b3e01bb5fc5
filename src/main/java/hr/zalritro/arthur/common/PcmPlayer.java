/*
 * Plays short PCM clips on one AudioTrack that is created in the constructor. playAsync posts each
 * non-empty buffer to a Handler on ResourceCleaner's looper, so clips play one after another on
 * that thread. playNow skips a clip during a call or when the track is not initialized. Otherwise
 * it requests transient focus, then plays, writes and stops the track, and finally abandons focus.
 * Focus change notifications are ignored.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import hr.zalritro.arthur.common.carlink.CarLinks;

import util.AudioUtils;
import util.ResourceCleaner;

/**
 * The PcmPlayer will prepare and activate audio
 * playback channel.
 */
public class PcmPlayer implements AudioManager.OnAudioFocusChangeListener {

    final private AudioUtils audioHelper;
    final private AudioTrack audioTrack;
    private final Handler audioHandler;

    public PcmPlayer(Context ctx) {
        audioHelper = AudioUtils.create( (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
        audioTrack = audioHelper.createTrack(AudioManager.STREAM_MUSIC, 16, 44100, 1);
        // Posting to this looper keeps playback off the caller's thread and runs clips one at a
        // time in the order they were posted.
        audioHandler = new Handler(ResourceCleaner.getInstance().getLooper());
    }

    private boolean isCallActive() {
        // A call reported by either the car link or the audio mode is enough to skip the clip.
        return CarLinks.getInstance().inCall() || audioHelper.getMode() == AudioManager.MODE_IN_CALL;
    }

    private void playOnAudioThread(byte[] data)
    {
        playNow(data);
    }

    private void playNow(byte[] data) {

        if (isCallActive()) {
            return;
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return;
        }

        // Playback goes ahead without checking whether this request was granted; the request
        // object is kept only so it can be abandoned afterwards.
        AudioUtils.AudioFocusRequest focusRequest = audioHelper.requestClipFocus(this, audioTrack.getStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        try {
            // play, write and stop run in sequence on the handler thread, so the next posted clip
            // waits until this one has finished.
            audioTrack.play();
            audioTrack.write(data, 0, data.length);
            audioTrack.stop();
        } catch (IllegalStateException e) {
            // Sometimes audiotrack play/write methods may
            // throw exception
        }

        // In any case we should abandon the audio focus
        audioHelper.abandonFocus(focusRequest);
    }

    /**
     * Releases the AudioTrack and its every resource.
     */
    public void release() {
        audioTrack.release();
    }

    /**
     * Queues the data for playback and returns immediately.
     */
    public void playAsync(final byte[] data) {

        if (audioHandler == null)
            return;

        // Null or empty buffers are dropped before anything is posted.
        if (data == null || data.length == 0)
            return;

        // The lambda keeps a reference to the caller's array, not a copy, so changing the array
        // before the post runs changes what is played.
        audioHandler.post(() -> playOnAudioThread(data));
    }

    /**
     * Each clip holds focus only between its own request and abandon calls, so changes are simply
     * ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Swallow
    }
}
