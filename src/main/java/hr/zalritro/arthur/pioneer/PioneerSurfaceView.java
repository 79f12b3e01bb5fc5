/*
 * Renders a native screen into an OpenGL ES 2 surface and forwards keys and touches to it. On the
 * UI thread, surfaceChanged creates or reuses the native screen and records its id. The GL
 * thread's onSurfaceChanged then builds a native renderer for that screen and joins the frame
 * scheduler. On each scheduled frame, onFrame asks native code to paint and, when it reports
 * something, requests a render so that onDrawFrame paints on the GL thread. Both threads share
 * mRendererId, where zero means no renderer, and the view's monitor keeps onFrame from painting
 * with a renderer that is being destroyed.
 */
package hr.zalritro.arthur.pioneer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import app.navigation.DisplayFlags;

import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ScreenData;
import hr.zalritro.arthur.common.TouchEventSender;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PioneerSurfaceView extends GLSurfaceView implements FrameScheduler.FrameListener {
    private long mScreenId = 0;
    private volatile long mRendererId = 0;

    private final TouchEventSender mMultiTouchController;
    private final FrameScheduler mLooper;

    private int getDpi() {
        // Integer math, multiplying before dividing: a 1280 by 720 surface gives 720 * -240 / 480
        // = -360.
        int dp = -240;
        return Math.min(getWidth(), getHeight()) * dp / 480;
    }

    public PioneerSurfaceView(Context ctx) {
        super(ctx);

        mMultiTouchController = new TouchEventSender();
        mLooper = FrameScheduler.peekInstance();

        setEGLContextClientVersion(2);
        // RGB 565 with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        setRenderer(new Renderer());
        // Frames are drawn only on requestRender, which onFrame issues.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override public void onFrame() {
        synchronized (this) {
            // The volatile field is read once, so the check and the paint use the same id.
            final long rendererId = mRendererId;
            if (rendererId == 0)
            {
                return;
            }

            if (Natives.paintFrame(rendererId, false, null) != 0)
                requestRender();
        }
    }

    class Renderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DiagnosticLog.debug(PioneerSurfaceView.this, "onSurfaceChanged : " + mScreenId + ", " + width + ", " + height);
            // A renderer from an earlier size is destroyed under the view's lock so that a
            // concurrent onFrame cannot paint with it.
            if (mRendererId != 0)
            {   DiagnosticLog.debug(this, "Natives.destroyRenderer");
                synchronized (PioneerSurfaceView.this) {
                    Natives.destroyRenderer(mRendererId);
                    mRendererId = 0;
                }
            }
            DiagnosticLog.debug(this, "Natives.createRenderer, native screen: " + mScreenId);
            mRendererId = Natives.createRenderer(mScreenId, null, 1);
            Natives.pauseScreen(mScreenId, false);
            // The first call registers with the scheduler; later size changes only ask for an
            // immediate frame.
            if (mLooper.hasListener(PioneerSurfaceView.this))
                mLooper.scheduleNextFrame(0);
            else
                mLooper.addListener(PioneerSurfaceView.this);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mRendererId == 0)
            {
                return;
            }
            Natives.threadPaintFrame(mRendererId, null);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, menu and search pass their key codes unchanged, delete becomes '\b', and printing
        // keys become their Unicode character, so an unshifted A sends 97. Until a native screen
        // exists, keys go to the default handling.
        if ((mScreenId != 0) && TouchEventSender.shouldHandleKey(keyCode))
        {   switch (keyCode)
            {   case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    break;

                case KeyEvent.KEYCODE_DEL:
                    keyCode = '\b'; break;

                default:
                    if (event.isPrintingKey())
                        keyCode = event.getUnicodeChar();
            }

            return Natives.key(mScreenId, keyCode, event.getMetaState(), true);
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same mapping as onKeyDown, reported to native code as a release.
        if ((mScreenId != 0) && TouchEventSender.shouldHandleKey(keyCode))
        {   switch (keyCode)
            {   case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    break;

                case KeyEvent.KEYCODE_DEL:
                    keyCode = '\b'; break;

                default:
                    if (event.isPrintingKey())
                        keyCode = event.getUnicodeChar();
            }

            return Natives.key(mScreenId, keyCode, event.getMetaState(), false);
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called when a touch screen motion event occurs.
     *
     * @param event The motion event.
     * @return True if the event was consumed by the view, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, ignoring the touch, until a native screen exists.
        return (mScreenId != 0) && mMultiTouchController.sendTouchEvent(mScreenId, event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        long prevRen = mRendererId;
        mRendererId = 0; // makes onFrame skip painting while the screen is resized

        DiagnosticLog.debug(this, DiagnosticLog.format("surfaceChanged (%d x %d), %s", w, h, DisplayFlags.describeFlags(0x5000F)));

        // An existing screen only receives its new size and dpi and is unpaused.
        if (mScreenId != 0)
        {
            ScreenData screen = ScreenData.byId(mScreenId);
            screen.update(w, h, getDpi());
            Natives.pauseScreen(mScreenId, false);
            Natives.sizeChanged(mScreenId, screen);
        }
        else
        {
            // With no screen yet, one already registered with the same flags is reused and
            // resized; otherwise native code creates a new one. Either way the new ScreenData is
            // recorded under the id.
            ScreenData known = ScreenData.byMatchingFlags(0x5000F);
            final int SCREEN_EGL2 = 1;
            ScreenData screen = new ScreenData(SCREEN_EGL2, w, h, getDpi(), 0x5000F, (ViewGroup) getParent());

            if (known == null)
            {   mScreenId = Natives.createScreen(screen);
            }
            else
            {   mScreenId = known.screenId;
                Natives.pauseScreen(mScreenId, false);
                Natives.sizeChanged(mScreenId, screen);
            }

            DiagnosticLog.debug(this, "native screen: " + mScreenId);
            ScreenData.addScreen(mScreenId, screen);
        }

        // Restored before super.surfaceChanged passes the change to the GL thread, whose
        // onSurfaceChanged then replaces the renderer.
        mRendererId = prevRen;

        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DiagnosticLog.debug(this, "surface destroyed: " + mScreenId);

        final long rendererId = mRendererId;
        // Cleared first so that onFrame and onDrawFrame skip painting from now on.
        mRendererId = 0;
        if (mScreenId != 0)
            Natives.pauseScreen(mScreenId, true);

        mLooper.removeListener(this);
        if (rendererId != 0)
            queueEvent(() -> Natives.destroyRenderer(rendererId));
        super.surfaceDestroyed(holder);
    }

}
