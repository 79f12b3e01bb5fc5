/*
 * Video widget that plays media through a WLMediaPlayer drawn into a TextureView surface, and acts
 * as the player behind a media controller. openUrl and openFileDescriptor wrap the source in a
 * MediaSource and call openMedia2. openMedia2 releases any previous player, builds a new one,
 * attaches the surface, sets the data sources, requests audio focus and prepares. onPrepared then
 * applies a pending seek, starts playback if start() was asked for earlier, and resizes the view
 * to fit its parent at the video's aspect ratio. state holds the player's real lifecycle and
 * targetState holds what callers asked for before preparation finished. While playing, a
 * Choreographer frame loop feeds timing into the player and an audio-focus listener pauses and
 * resumes playback.
 */
package com.solrelio.wrapped.weblink.sdk.widgets;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.solrelio.wlmediamanager.wrapper.WLAndroidAudioManager;
import com.solrelio.wlmediamanager.wrapper.WLMediaPlayer;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.utils.RollingAverage;
import com.solrelio.wrapped.weblink.sdk.WEBLINK;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.wrapped.weblink.sdk.driverdistraction.EWidgetType;

import java.io.FileDescriptor;
import java.io.IOException;

public class WLVideoView extends FrameLayout implements
        MediaController.MediaPlayerControl,
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        WLMediaPlayer.OnPlaybackStateChangedListener,
        MediaPlayer.OnErrorListener {
    /**
     * Replaced on every open; package-private so the static nested callbacks can reach it through
     * their videoView reference.
     */
    WLMediaPlayer mediaPlayer;
    WLAndroidAudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private View.OnClickListener clickListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private WLMediaPlayer.OnPlaybackStateChangedListener playbackStateListener;
    /**
     * Set when a transient focus loss paused playback, so that regaining focus restarts it; a
     * permanent loss clears it.
     */
    boolean resumeOnFocus;
    private MediaPlayer.OnErrorListener errorListener;
    TextureView textureView;

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Moves IDLE to PREPARING to PREPARED to PLAYING or PAUSED to PLAYBACK_COMPLETED, and ERROR
     * can replace any of these; isInPlaybackState treats every value except ERROR, IDLE and
     * PREPARING as usable.
     */
    private int state = STATE_IDLE;
    /**
     * Records the caller's intent while the player isn't ready; onPrepared starts playback only
     * when this is STATE_PLAYING.
     */
    private int targetState = STATE_IDLE;
    /**
     * Seek requested before preparation, applied in onPrepared; 0 also means no pending seek, so a
     * deferred seek to 0 isn't applied.
     */
    private int seekPosition;

    private IMediaController mediaController;
    private int bufferPercentage;
    private boolean seekForwardAllowed;
    private boolean seekBackwardAllowed;
    private boolean pauseAllowed;
    private int audioSessionId;
    private MediaSource mediaSource;
    private  MediaMetadataRetriever metadataRetriever;
    /**
     * Wraps the TextureView's SurfaceTexture; released and rebuilt on each open so the new player
     * gets a fresh Surface.
     */
    private Surface videoSurface;
    RollingAverage frameTimeAverage;
    Choreographer.FrameCallback frameCallback;

    /**
     * Keeps the last opened source so surfaceCreated can reopen it; URL sources carry a null
     * descriptor and offset and length 0, and descriptor sources carry a null URL.
     */
    class MediaSource {
        private String url;
        private FileDescriptor descriptor;
        private final long offset;
        private final long length;

        MediaSource(String url, FileDescriptor descriptor, long offset, long length ) {
            this.url = url;
            this.descriptor = descriptor;
            this.offset = offset;
            this.length = length;
        }

        FileDescriptor getDescriptor() {
            return descriptor;
        }

        long getLength() {
            return length;
        }

        String getUrl() {
            return url;
        }

        long getOffset() {
            return offset;
        }
    }

    public boolean isBlockedByDriverDistraction(){
        // When the manager reports video widgets restricted, start() returns without touching
        // state or targetState.
        if ( DriverDistractionManager.getInstance().getRestrictions(EWidgetType.WT_VIDEO, null).isRestricted(1)) {

            return true;
        }

        return  false;
    }

    /**
     * Rebinds the controller to this view and enables it only in a playback state; does nothing
     * without both a player and a controller.
     */
    private void updateControllerState(){
        if ( mediaPlayer != null && mediaController!= null ) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    private boolean isInPlaybackState(){
        return (mediaPlayer != null &&
                    state != STATE_ERROR &&
                    state != STATE_IDLE &&
                    state != STATE_PREPARING);
    }

    /**
     * Returns false when not initialized, when the source has neither a non-empty URL nor a
     * descriptor, when focus is denied, when another player took over, or when setup throws;
     * otherwise returns true once prepare() has returned.
     */
    private boolean openMedia2(final MediaSource src) {
        final String tag = "ContentValues";

        try {
            // The old player is released before a new one is built; a release failure is only
            // logged so the open still proceeds.
            WLMediaPlayer oldPlayer = mediaPlayer;
            if ( oldPlayer != null ) {
                oldPlayer.release();
                mediaPlayer = null;
            }
        } catch ( IllegalStateException e) {
            MCSLogger.logError(tag, "playMedia()... could not stop previous media.", e);
        }
        // Reset even if nothing opens, so isInPlaybackState is false from here on.
        state = STATE_IDLE;
        boolean result = false;
        if (audioManager != null && audioFocusListener != null
                && ((src.getUrl() != null && src.getUrl().length() > 0) || src.getDescriptor() != null)) {
            final WLMediaPlayer player = new WLMediaPlayer(WEBLINK.getInstance().getContext().getApplicationContext());
            mediaPlayer = player;
            mediaSource = src;

            // Drops focus held for the previous media; it is requested again just before
            // prepare().
            audioManager.abandonAudioFocus(audioFocusListener);

            MCSLogger.logInfo(tag, "playMedia()...");
            try {
                if ( mediaPlayer.isPlaying() ) {
                    mediaPlayer.stop();
                    MCSLogger.logInfo(tag, "playMedia()... stopped previous media.");
                }
            } catch ( IllegalStateException e) {
                MCSLogger.logError(tag, "playMedia()... could not stop previous media.", e);
            }

            // This view registers as prepared, completion, playback-state and error listener, so
            // every callback routes through its state handling.
            mediaPlayer.reset();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPlaybackStateChangedListener(this);
            mediaPlayer.setOnErrorListener(this);
            WLMediaPlayer.getPlayUrl(src.getUrl());
            String url = src.getUrl();

            result = true;
            if (url != null && WLMediaPlayer.isSupportedUri(Uri.parse(src.getUrl()))) {
            }
            try {


                // A surface is attached only if the TextureView already has its SurfaceTexture;
                // otherwise the player is prepared without one.
                SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                if ( surfaceTexture != null ) {
                    if ( videoSurface != null ) {
                        videoSurface.release();
                    }
                    videoSurface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(videoSurface);
                }

                if ( metadataRetriever != null ) {
                    metadataRetriever.release();
                }
                metadataRetriever = new MediaMetadataRetriever();

                if ( src.getUrl() != null) {
                    mediaPlayer.setDataSource(src.getUrl());
                    if ( src.getUrl() != null && src.getUrl().startsWith("file://")) {
                        metadataRetriever.setDataSource(src.getUrl().substring("file://".length()));
                    } else {
                        metadataRetriever.release();
                        metadataRetriever = null;
                    }
                }
                else {
                    // Descriptor sources give the player and the retriever the same offset and
                    // length, so both read the same byte range.
                    mediaPlayer.setDataSource(src.getDescriptor(), src.getOffset(),src.getLength());
                    metadataRetriever.setDataSource(src.getDescriptor(), src.getOffset(),src.getLength());
                }

                // If mediaPlayer was swapped while this open was running, the player built here is
                // released and the open reports failure.
                if (player != mediaPlayer) {
                    MCSLogger.logInfo(tag, "openMedia: we are no longer the active media player!");
                    result = false;
                    player.release();
                } else {

                    // Focus denial is reported through onError with extra 1, which keeps the state
                    // from becoming ERROR but sets targetState to PAUSED.
                    if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                        MCSLogger.logInfo(tag, "openMedia: Failed to obtain Audio Focus!");
                        onError(player, 4, 1);
                        result = false;

                    } else {

                        updateControllerState();

                        // PREPARING is set before prepare() so that a PREPARED set by onPrepared
                        // during the call isn't overwritten afterwards.
                        state = STATE_PREPARING;
                        mediaPlayer.prepare();

                        MCSLogger.logInfo(tag, "openMedia: Preparing media ...");
                    }
                }
            } catch (IOException e) {
                MCSLogger.logFormatted(MCSLogger.errorLevel, tag, "openMedia: could not open new media!");
                MCSLogger.logException(tag, e);
                result = false;
            } catch (Exception e) {
                MCSLogger.logFormatted(MCSLogger.errorLevel, tag, "openMedia: could not start new media!");
                MCSLogger.logException(tag, e);
                result = false;
            }

            MCSLogger.logInfo(tag, "openMedia()... done.");
        } else {
            MCSLogger.logInfo(tag, "openMedia()... not initialized");
        }

        return result;
    }

    /**
     * Expects a non-null controller; the only caller, onTouchEvent, checks this first.
     */
    private void toggleControllerVisibility(){
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    public void onPlaybackStarted() {
        if(playbackStateListener != null) {
            playbackStateListener.onPlaybackStarted();
        }
    }

    @Override
    public void onPlaybackStopped() {
        if(playbackStateListener != null) {
            playbackStateListener.onPlaybackStopped();
        }
    }

    @Override
    public boolean canPause() {
        return pauseAllowed;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackwardAllowed;
    }

    @Override
    public boolean canSeekForward() {
        return seekForwardAllowed;
    }

    /**
     * Uses the current player's session when one exists, so the controller and audio effects
     * follow the active media.
     */
    @Override
    public int getAudioSessionId() {
        // Taken from the current player; otherwise fetched once from a throwaway MediaPlayer and
        // cached; 0 means not yet fetched.
        if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        }
        if (audioSessionId == 0) {
            MediaPlayer player = new MediaPlayer();
            audioSessionId = player.getAudioSessionId();
            player.release();
        }
        return audioSessionId;
    }

    @Override
    public int getBufferPercentage() {
        // Reports 0 without a player; otherwise it returns the stored percentage.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Outside a playback state this returns 0 instead of querying a player that isn't
        // prepared; getDuration does the same.
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }

        return 0;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public boolean  openFileDescriptor(final FileDescriptor desc, final long offset, final long length) {
        MediaSource src = new MediaSource(null, desc, offset, length);
        return openMedia2(src);
    }

    /**
     * URL sources use offset and length 0, which openMedia2 ignores for URLs.
     */
    public boolean  openUrl(final String url) {
        MediaSource src = new MediaSource(url, null, 0, 0);
        return openMedia2(src);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored, so a stale completion
        // can't change the current state.
        if (mediaPlayer == mp) {
            state = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;

            if ( completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    }

    /**
     * Both focus-denial calls pass extra 1, which leaves state unchanged so a later start() can
     * retry; any other extra marks STATE_ERROR. The result stays true unless an error listener
     * returns otherwise.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        boolean result = true;

        if ( extra != 1 ) {
            state = STATE_ERROR;
        }

        targetState = STATE_PAUSED;


        if ( errorListener != null) {
            result = errorListener.onError(mp, what, extra);
        }

        return  result;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Enables the controller, applies any deferred seek, then honors targetState: it starts
        // playback, or shows the controller when paused partway through the media.
        state = STATE_PREPARED;

        if (mediaController != null) {
            mediaController.setEnabled(true);
        }

        // seekTo() clears the pending position, so remember it first
        final int pendingSeek = seekPosition;
        if ( pendingSeek != 0) {
            seekTo(pendingSeek);
        }

        if ( targetState ==  STATE_PLAYING ) {
            start();

            if (mediaController != null) {
                try {
                    mediaController.show();
                } catch (Throwable e) {
                    MCSLogger.logWithThrowable(MCSLogger.errorLevel, "ContentValues", "Error displaying video controls", e);
                }
            }
        } else if ( !isPlaying() && (pendingSeek != 0 || getCurrentPosition() > 0)) {
            if (mediaController != null) {
                try {
                    mediaController.showWithTimeout(0);
                } catch (Throwable e) {
                    MCSLogger.logWithThrowable(MCSLogger.errorLevel, "ContentValues", "Error displaying video controls", e);
                }
            }
        }

        // Sizing runs only when the view has a parent, because the parent's current size is what
        // the video is fitted into.
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();

        View parent = (View)getParent();
        if(parent != null) {
            float containerWidth = parent.getWidth();
            float containerHeight = parent.getHeight();

            if ( metadataRetriever != null ) {
                String strRotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                if (strRotation != null) {
                    try {
                        int rotation = Integer.parseInt(strRotation);

                        // Rotations of 90 or 270 swap the dimensions, so a 1920x1080 stream tagged
                        // 90 is laid out as 1080x1920.
                        if (rotation == 90 || rotation == 270 ) {
                            videoWidth =  mp.getVideoHeight();
                            videoHeight = mp.getVideoWidth();
                        } else {
                            videoWidth = mp.getVideoWidth();
                            videoHeight = mp.getVideoHeight();
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }

            // Fits the video inside the parent: 16:9 in a 1000x1000 parent gives 1000x562, and 4:3
            // in 1920x1080 gives 1440x1080.
            float videoProportion = (float) videoWidth / (float) videoHeight;
            float screenProportion = containerWidth / containerHeight;

            android.view.ViewGroup.LayoutParams lp = getLayoutParams();

            if (videoProportion > screenProportion) {
                lp.width = (int) containerWidth;
                lp.height = (int) (containerWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * containerHeight);
                lp.height = (int) containerHeight;
            }
            setLayoutParams(lp);

            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reacts only to ACTION_DOWN and returns false, so the rest of the gesture isn't delivered
        // to this view.
        if ( ev.getAction()== MotionEvent.ACTION_DOWN ) {
            if (mediaController != null && isInPlaybackState()) {
                toggleControllerVisibility();
            }

            if ( clickListener != null) {
                clickListener.onClick(this);
            }
        }

        return false;
    }

    @Override
    public void pause() {
        // targetState becomes PAUSED even before preparation, so a pause requested early stops
        // onPrepared from auto-starting.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                state = STATE_PAUSED;
            }
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public void seekTo(int pos) {
        // Seeks at once when the player is usable; otherwise the position is stored for
        // onPrepared.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(pos);
            seekPosition = 0;
        } else {
            seekPosition = pos;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept because onTouchEvent doesn't call super, so the listener is called from there
        // directly.
        super.setOnClickListener(l);
        clickListener = l;
    }

    @Override
    public void start() {
        if (isBlockedByDriverDistraction()) {
            return ;
        }

        if (isInPlaybackState()) {
            // Focus is requested on every start; when it is granted, playback begins and the
            // frame-sync loop is posted. A failure there moves both states to ERROR.
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                try {
                    mediaPlayer.start();
                    Choreographer.getInstance().postFrameCallback(frameCallback);
                    state = STATE_PLAYING;
                } catch (Throwable e) {
                    MCSLogger.logWithThrowable(MCSLogger.ELogType.eError, "ContentValues", "Exception", e);
                    state = STATE_ERROR;
                    targetState = STATE_ERROR;
                }
            } else {
                onError(null, 4, 1);
            }
        } else if ( state == STATE_ERROR) {
            // A start in the error state reports error again with extra -1, which keeps
            // STATE_ERROR.
            onError(null, 2, -1);
        } else {
            // The player isn't ready yet, so the request is recorded and onPrepared starts
            // playback.
            targetState = STATE_PLAYING;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reopens the last source, which replaces the current player, and asks for playback;
        // start() waits for preparation if needed.
        if ( mediaSource != null ) {
            if ((mediaSource.getUrl() != null && mediaSource.getUrl().length() > 0)){
                openUrl( mediaSource.getUrl());
                start();
            } else if (mediaSource.getDescriptor() != null){
                openFileDescriptor( mediaSource.getDescriptor(), mediaSource.getOffset(), mediaSource.getLength());
                start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    protected WLVideoView(Context context) {
        super(context);
    }

    /**
     * Runs once per display frame while the player is playing and re-posts itself; once playback
     * stops, the loop ends and the rolling average is reset for the next run.
     */
    static class FrameSyncCallback implements Choreographer.FrameCallback {
        WLVideoView videoView;


        @Override
        public void doFrame(long l) {
            if ((videoView).mediaPlayer != null && (videoView).mediaPlayer.isPlaying() && (videoView).textureView != null) {

                long timestamp = -1L;
                if ((videoView).textureView.getSurfaceTexture() != null) {
                    // SurfaceTexture timestamps are in nanoseconds, so dividing by 1000 gives
                    // microseconds; -1 is used when there is no texture.
                    timestamp = (videoView).textureView.getSurfaceTexture().getTimestamp() / 1000;
                }

                WEBLINK.getTimeSync().updateTimestamp(timestamp);
                long mcsNow = WEBLINK.getTimeSync().getReferenceTime();
                if ( mcsNow >= 0 ) {
                    long deltaTime = timestamp - mcsNow;
                    // Only deltas from 0 to 333333 are averaged, so a negative gap or a large jump
                    // doesn't skew the frame delay.
                    if (deltaTime >= 0 && deltaTime <= 333333 ) {
                        videoView.frameTimeAverage.add(deltaTime);
                        videoView.mediaPlayer.setFrameDelay(videoView.frameTimeAverage.getAverage());
                    }
                }

                Choreographer.getInstance().postFrameCallback(this);

            } else {
                MCSLogger.logInfo("ContentValues", "fc: ending!");
                videoView.frameTimeAverage.reset();
            }
        }
    }

    /**
     * Transient loss, with or without ducking, pauses playback and marks it for resume. Regaining
     * focus restarts it on the main thread. Permanent loss abandons focus and pauses with no
     * resume, and player-state errors are only logged.
     */
    static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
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
                    if  (videoView.resumeOnFocus) {
                        // Resume playback on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // start() re-checks driver distraction and requests focus again
                                // before playing.
                                videoView.start();
                                videoView.onPlaybackStarted();
                            }
                        });
                    }
                    // Cleared at once, before the posted restart runs, so a repeated gain doesn't
                    // queue a second restart.
                    videoView.resumeOnFocus = false;
                } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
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
}
