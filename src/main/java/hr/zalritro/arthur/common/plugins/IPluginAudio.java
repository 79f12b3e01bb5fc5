package hr.zalritro.arthur.common.plugins;

/**
 * Audio output interface implemented by plugins.
 */
public interface IPluginAudio {

    /**
     * Abandon the audio focus
     */
    void abandonFocus();

    /**
     * Play audio data.
     */
    boolean audioData(byte[] data, int stream, int length);

    /**
     * Flush audio that was sent for output.
     */
    void audioFlush();

    /**
     * Query current audio type.
     */
    int audioStream();


    /**
     * Return how much should voice start be delayed for.
     */
    int voiceDelay();

    /**
     * Return audio volume on local device.
     */
    int getVolume();

    /**
     * Play a tone.
     */
    boolean playTone(String fileName, byte[] data);


    /**
     * Request the audio focus.
     */
    int requestFocus();

    /**
     * Set audio volume on local device.
     */
    void setVolume(int volume);

}
