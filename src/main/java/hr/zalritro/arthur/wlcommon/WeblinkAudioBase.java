/*
 * Empty abstract base for audio parts of this package.
 */
package hr.zalritro.arthur.wlcommon;

public abstract class WeblinkAudioBase {
}
