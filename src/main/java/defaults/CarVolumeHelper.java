package defaults;

import android.media.AudioManager;

import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.Plugins;

/**
 * The default audio of an IPluginAudio: nothing is sent to a car, speech goes to the phone's
 * music stream, and the volume is that stream's, in percent.
 */
public abstract class CarVolumeHelper {
    public static boolean audioData(IPluginAudio plugin, byte[] data, int stream, int length) {
        return false;
    }

    public static void audioFlush(IPluginAudio plugin) {
    }

    public static int audioStream(IPluginAudio plugin) {
        return AudioManager.STREAM_MUSIC;
    }

    public static int audioVolume(IPluginAudio plugin) {
        return getVolume(plugin);
    }

    public static boolean isAudioCaptured(IPluginAudio plugin) {
        return false;
    }

    public static int getVolume(IPluginAudio plugin) {
        return Plugins.getVolumePercent(plugin.audioStream());
    }

    public static void setVolume(IPluginAudio plugin, int volume) {
        Plugins.setVolumePercent(plugin.audioStream(), volume);
    }

    public static int voiceDelay(IPluginAudio plugin) {
        return 0;
    }
}
