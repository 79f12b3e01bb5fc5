package hr.zalritro.arthur.common;

import android.media.AudioManager;
import android.media.AudioTrack;

import hr.zalritro.arthur.common.plugins.Plugins;

import util.AudioUtils;

/**
 * The AudioFocusPlayer will prepare and activate audio playback channel and
 * listen for audio focus changes, reacting accordingly when the audio
 * focus state changes.
 */
public class AudioFocusPlayer implements AudioManager.OnAudioFocusChangeListener {

    final private int streamType;
    final private int bufferSize;
    final private AudioUtils audioHelper;
    final private AudioTrack audioTrack;
    private AudioUtils.AudioFocusRequest pendingFocusRequest;
    /**
     * Counts bytes written since the last start, flush or stop, and is passed to AudioUtils.flush.
     */
    private int writtenBytes = 0;

    /**
     * A focus loss sets this flag and write() checks it. Only start() clears it.
     */
    private boolean forceStopped;
    // -1 no audio; 2 audio endpoint; 1 regular audio
    private int focusState = -1;

    private boolean isAudioBlocked() {
        return Plugins.getInstance().isInCall();
    }

    public AudioFocusPlayer(AudioManager manager, int sampleRate, int channels, int encoding) {
        // The stream type comes from the plugins and is used for both the track and the focus
        // request.
        streamType = Plugins.getInstance().audioStream();
        audioHelper = AudioUtils.create(manager);
        bufferSize = AudioUtils.getBufferSize(sampleRate, channels, encoding);
        audioTrack = audioHelper.createTrackWithBuffer(streamType, sampleRate, channels, encoding, bufferSize);
    }

    private void flushTrack() {
        AudioUtils.flush(audioTrack, bufferSize, writtenBytes);
    }

    /**
     * Immediately flushes audio track to its end.
     */
    public void flush() {

        if (focusState == -1)
            return;

        // AUDIOFOCUS_GAIN equals AUDIOFOCUS_REQUEST_GRANTED (both 1), so this branch means regular
        // track playback.
        if (focusState == AudioManager.AUDIOFOCUS_GAIN)
        {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            {
                try
                {
                    flushTrack();
                    // The byte count resets only after a successful flush.
                    writtenBytes = 0;
                }
                catch (IllegalStateException e)
                {
                    //Double check, just in case. e.g- illegal state exception sometimes occurs
                }
            }
        }

        // The plugin is flushed in both regular and endpoint modes.
        Plugins.getInstance().audioFlush();
    }

    /**
     * Initialize and prepare the endpoint for playing. Return value
     * is negative whenever there is no way to play audio:
     * -2 - audio focus was not granted or playback could not start
     * -3 - audio should not be played
     */
    public int start()
    {
        forceStopped = false;
        // Cleared first so the -3 return leaves the player unstarted.
        focusState = -1;

        if (isAudioBlocked())
            return -3;

        // Any result other than granted returns -2. Only the endpoint value 2 stays in focusState,
        // and makes write() send data to the plugin endpoint instead of the track.
        focusState = Plugins.getInstance().requestFocus();
        if (focusState != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (focusState != 2)
                focusState = -1;
            return -2;
        }

        writtenBytes = 0;
        pendingFocusRequest = audioHelper.requestFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (pendingFocusRequest.result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                DiagnosticLog.info(this, "Ilegal play state");
                audioHelper.abandonFocus(pendingFocusRequest);
                pendingFocusRequest = null;
                Plugins.getInstance().abandonFocus();
                // focusState returns to -1 so that write() reports -2.
                focusState = -1;
                return -2;
            }
        } else {
            Plugins.getInstance().abandonFocus();
            focusState = -1;
            return -2;
        }

        return 0;
    }

    /**
     * Releases the AudioTrack and its every resource.
     */
    public void release() {
        audioTrack.release();
    }

    /**
     * Stops the playback and abandons the audio focus. Should be
     * called before release().
     */
    public void stop() {

        if (focusState == -1) {
            return;
        }

        if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    //Double check, just in case. e.g- illegal state exception sometimes occurs
                }

                // The local focus request is abandoned only when the track was playing. The plugin
                // focus is always abandoned below.
                if (pendingFocusRequest != null) {
                    audioHelper.abandonFocus(pendingFocusRequest);
                    pendingFocusRequest = null;
                }
            }
        }

        Plugins.getInstance().abandonFocus();
        focusState = -1;
        writtenBytes = 0;
    }

    /**
     * Writes the given bytes to the AudioTrack, or to the plugin
     * audio endpoint when one is active.
     *
     * Write() should return whatever number it receives or
     * negative number if case of some problem that will
     * meaningfully reflect the state of AudioFocusPlayer.
     * The value is:
     * -1 - if some problem occur AND should be repeated to continue the play OR
     * -2 - if some problem occur AND should start NOT be repeated
     * -3 - if the play is suspended until the audio focus changes
     */
    public int write(byte[] data) {

        if (focusState == -1) {
            return -2;
        }

        // In endpoint mode, a rejected write asks the caller to retry.
        if (focusState == 2) {
            if (!Plugins.getInstance().audioData(data, 0, data.length))
                return -1;

            return data.length;
        }

        if (forceStopped)
        {
            DiagnosticLog.debug(this, "Audio force stopped in write()");
            // stop() sets focusState to -1, so later writes return -2 until start() runs again.
            stop();
            return -3;
        }

        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

            if (isAudioBlocked()) {
                stop();
                return -3;
            }

            try {
                // The bytes are counted before the write, so a throwing write still adds to the
                // total. The full length is returned whatever the track accepted.
                writtenBytes += data.length;
                audioTrack.write(data, 0, data.length);
            } catch (IllegalStateException e) {
                //Double check, just in case. e.g- illegal state exception sometimes occurs
                return -1;
            }

            return data.length;
        }

        // The track is not playing, and the caller may retry.
        return -1;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DiagnosticLog.debug(this, "AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DiagnosticLog.debug(this, "AUDIOFOCUS_LOSS - stopping the play");
                // Only a full or transient loss stops writes; ducking and gains are just logged.
                forceStopped = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DiagnosticLog.debug(this, "AUDIOFOCUS_LOSS_TRANSIENT");
                forceStopped = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DiagnosticLog.debug(this, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                DiagnosticLog.debug(this, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                DiagnosticLog.debug(this, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
        }
    }
}
