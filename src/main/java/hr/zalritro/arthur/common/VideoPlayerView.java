/*
 * Video view that carries out PlayerControl commands and reports progress as an integer read
 * through status(). Commands and MediaPlayer listeners set that integer: stop sets 0, load sets 1,
 * completion and pause set 2, preparation and play set 3, and an error sets 4. load only sets a
 * path. Once the player is prepared, onVideoPrepared starts playback by itself, so show must be
 * called separately to make the view visible. The Back key goes to the native screen through
 * ScreenData, and other keys go to VideoView.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

@SuppressWarnings("WeakerAccess")
class VideoPlayerView extends VideoView implements PlayerControl {

    public int playbackState = 0;
    private long screenHandle;

    public VideoPlayerView(Context context, long screenHandle) {
        super(context);
        // The view starts invisible and is drawn above other surfaces; show() makes it visible.
        setVisibility(View.INVISIBLE);
        setZOrderOnTop(true);
        this.screenHandle = screenHandle;
        setOnCompletionListener(this::onVideoCompleted);
        setOnErrorListener(this::onVideoError);
        setOnPreparedListener(this::onVideoPrepared);
    }

    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        DiagnosticLog.debug(this, "video has ended");
        playbackState = 2;
    }

    private boolean onVideoError(MediaPlayer mediaPlayer, int i, int i1) {
        DiagnosticLog.info(this, "onError: " + i + " " + i1);
        playbackState = 4;
        // Returning true marks the error as handled, so VideoView skips its own error handling and
        // the completion listener is not called.
        return true;
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        DiagnosticLog.debug(this, "ready to play");
        // Playback begins as soon as preparation finishes, without waiting for play().
        start();
        playbackState = 3;
    }

    // PlayerControl implementation
    @Override
    public void play() {
        // The state becomes 3 even when the video is already playing, before start is tried.
        playbackState = 3;
        if (isPlaying()) {
            return;
        }
        start();
    }

    @Override
    public void rewind() {
        pause();
        // Seeks to the start only when the media supports seeking back; otherwise playback just
        // stays paused where it is.
        if (canSeekBackward()) {
            seekTo(0);
        }
    }

    @Override
    public void load(String movie) {
        // Any current playback stops first so the new path replaces it; the state stays 1 until
        // the prepared or error listener runs.
        if (isPlaying()) stopPlayback();
        playbackState = 1;
        setVideoPath(movie);
    }

    @Override
    public void hide() {
        // Hiding stops playback rather than pausing it, but leaves playbackState unchanged.
        if (isPlaying()) stopPlayback();
        setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ScreenData.sendKeyDown(screenHandle, keyCode, event);
            // Back is consumed on press so the default handling never acts on it; on release the
            // result comes from the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ScreenData.sendKeyUp(screenHandle, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void pause() {
        // A pause while not playing, or on media that can't pause, leaves both the player and
        // playbackState unchanged.
        if (isPlaying() && canPause()) {
            playbackState = 2;
            super.pause();
        }
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public int status() {
        return playbackState;
    }

    @Override
    public void stop() {
        playbackState = 0;
        if (isPlaying()) stopPlayback();
    }
}
