/*
 * Shows an image or a video for one display inside a frame laid over that display's root view, and
 * forwards playback calls to whichever of the two views is active. init builds the views on first
 * use and rebuilds them when the root view's context changes. load picks the view by file
 * extension, and show positions and sizes the frame.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ArthurMediaView {
    private FrameLayout mChild; // main child layout for video view
    private RelativeLayout mFrame; // parent frame for background
    private VideoPlayerView mVideoView; // videoplayer object
    private ImageOverlayView mImageView;
    private PlayerControl mActiveView;
    private final long mDisplayId;
    final FrameLayout.LayoutParams CENTER_IN_VIEW = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    public ArthurMediaView(long displayId) {
        mDisplayId = displayId;
        init();
    }

    private void init() {
        // Does nothing while the display has no root view. Both views are created together and
        // start hidden, and the child frame stays at size 0 until show sets its bounds.
        ViewGroup top = ScreenData.getRootView(mDisplayId);
        if (top == null)
            return;

        // Rebuilds when the root view now belongs to another context, for example a recreated
        // activity.
        if (mVideoView == null || mImageView.getContext() != top.getContext()) {
            Context context = top.getContext();
            mImageView = new ImageOverlayView(context, mDisplayId);
            mImageView.setVisibility(View.INVISIBLE); // initially hidden
            mVideoView = new VideoPlayerView(context, mDisplayId);
            mVideoView.setVisibility(View.INVISIBLE); // initially hidden
            mVideoView.setFocusableInTouchMode(true);

            // center video player
            mFrame = new RelativeLayout(context); // so we can center video
            mChild = new FrameLayout(context);
            mChild.setBackgroundColor(Color.TRANSPARENT);

            mFrame.addView(mChild, new RelativeLayout.LayoutParams(0, 0));
            mChild.addView(mImageView, CENTER_IN_VIEW);
            mChild.addView(mVideoView, CENTER_IN_VIEW);
            mActiveView = mVideoView;
            top.addView(mFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private boolean isImage(String path) {
        // Case-insensitive extension test: a/B.PNG counts as an image, while clip.mp4 goes to the
        // video view.
        return path.matches("(?i).*\\.(jpg|jpeg|png|bmp|gif)$");
    }

    private <T extends View & PlayerControl> void setActiveView(T newInstance) {
        if (mActiveView == newInstance)
            return;
        if (mActiveView != null) // null on first use
            mActiveView.hide();
        mActiveView = newInstance;
        // Removing and re-adding the view puts it last in mChild, so it draws above the other
        // view.
        mChild.removeView(newInstance); // remove it from any old location
        mChild.addView(newInstance, CENTER_IN_VIEW);
    }

    public void hide() {
        if (mActiveView != null) {
            mFrame.setVisibility(View.INVISIBLE);
            mActiveView.hide();
        }
    }

    public void load(String url) {
        init();

        if (isImage(url))
            setActiveView(mImageView);
        else {
            if (mVideoView != null)
                setActiveView(mVideoView);
        }
        mActiveView.load(url);
    }

    public void pause() {
        mActiveView.pause();
    }

    public void play() {
        mActiveView.play();
    }

    public void rewind() {
        mActiveView.rewind();
    }

    public void setBackground(int rgba) {
        // The packed RGBA value is converted by Callback before it becomes the child frame's
        // background.
        final int backgroundColor = Callback.from_rgba_int(rgba);
        mChild.setBackgroundColor(backgroundColor);
    }

    public void show(int l, int t, int r, int b) {
        init();
        mFrame.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) mChild.getLayoutParams();
        // Corners may come in any order: show(100, 50, 20, 10) gives left 20, top 10, width 80 and
        // height 40.
        childParams.leftMargin = Math.min(l, r);
        childParams.topMargin = Math.min(t, b);
        childParams.width = Math.abs(r - l);
        childParams.height = Math.abs(b - t);
        mChild.setLayoutParams(childParams);

        // With no active view yet, the video view is the default.
        if (mActiveView == null)
            setActiveView(mVideoView);
        mActiveView.show();
    }

    public int status() {
        return mActiveView.status();
    }

    public void stop() {
        mActiveView.stop();
    }
}
