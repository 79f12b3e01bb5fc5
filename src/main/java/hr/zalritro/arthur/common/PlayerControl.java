/*
 * Playback commands and a status code, implemented here by ImageOverlayView.
 */
package hr.zalritro.arthur.common;

interface PlayerControl {
    void show();

    void hide();

    void load(String url);

    void pause();

    void stop();

    void play();

    void rewind();

    int status();
}
