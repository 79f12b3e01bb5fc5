package util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * PCM tracks and audio focus. Channels are counted (1 mono, 2 stereo); encodings are
 * AudioFormat's.
 */
public class AudioUtils {
    private final AudioManager manager;

    /**
     * The outcome of a focus request: result is AudioManager's AUDIOFOCUS_REQUEST_* code.
     */
    public static class AudioFocusRequest {
        public final int result;
        final AudioManager.OnAudioFocusChangeListener listener;

        AudioFocusRequest(int result, AudioManager.OnAudioFocusChangeListener listener) {
            this.result = result;
            this.listener = listener;
        }
    }

    private AudioUtils(AudioManager manager) {
        this.manager = manager;
    }

    public static AudioUtils create(AudioManager manager) {
        return new AudioUtils(manager);
    }

    private static int channelMask(int channels) {
        return channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    public static int getBufferSize(int sampleRate, int channels, int encoding) {
        return AudioTrack.getMinBufferSize(sampleRate, channelMask(channels), encoding);
    }

    /**
     * Pads what was written since the last full buffer with silence, so that the end of the sound
     * is played out. The track keeps playing; stopping it is the player's job.
     */
    public static void flush(AudioTrack track, int bufferSize, int writtenBytes) {
        int rest = bufferSize > 0 ? (bufferSize - writtenBytes % bufferSize) % bufferSize : 0;
        if (rest > 0) track.write(new byte[rest], 0, rest);
    }

    public AudioTrack createTrackWithBuffer(int streamType, int sampleRate, int channels, int encoding, int bufferSize) {
        return new AudioTrack(streamType, sampleRate, channelMask(channels), encoding, bufferSize, AudioTrack.MODE_STREAM);
    }

    public AudioTrack createTrack(int streamType, int bitsPerSample, int sampleRate, int channels) {
        int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        return createTrackWithBuffer(streamType, sampleRate, channels, encoding, getBufferSize(sampleRate, channels, encoding));
    }

    public int getMode() {
        return manager.getMode();
    }

    public AudioFocusRequest requestFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        return new AudioFocusRequest(manager.requestAudioFocus(listener, streamType, durationHint), listener);
    }

    /**
     * Focus for one short clip.
     */
    public AudioFocusRequest requestClipFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        return requestFocus(listener, streamType, durationHint);
    }

    public void abandonFocus(AudioFocusRequest request) {
        if (request != null) manager.abandonAudioFocus(request.listener);
    }
}
