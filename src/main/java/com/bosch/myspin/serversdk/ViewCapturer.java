package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.ViewTreeObserver;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.service.client.ClientView;
import com.bosch.myspin.serversdk.service.client.ClientViewTree;
import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Captures views hierarchies, as specified by a {@link ClientViewTree}, and renders them to the host canvas
 */
@MainThread
final class ViewCapturer {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;

    /**
     * Whether capturing is enabled; no frame is drawn while this is false
     */
    static boolean captureEnabled = true;
    /**
     * When true, the intermediate bitmap is bypassed. Non-overlay views draw straight onto the
     * host canvas and overlay views are drawn scaled.
     */
    static boolean directDraw = false;

    private Canvas canvas;
    private Bitmap bitmap;
    private float densityScale;
    private boolean started;
    /**
     * Set only while stopped. It stops onDraw from scheduling again and lets start() draw the
     * missed frame at once. It is cleared only after a frame with at least one view.
     */
    private volatile boolean redrawPending;

    private final Handler handler;
    private final RenderHost host;
    private final WeakReference<ClientViewTree> viewRef;
    private final Paint paint;

    ViewCapturer(RenderHost host, ClientViewTree viewTree, Handler handler) {
        this.handler = handler;
        this.host = host;
        this.viewRef = new WeakReference<>(viewTree);
        this.paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        // SRC replaces the host pixels instead of blending, so nothing of the previous frame shows
        // through the copied bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        attachDrawListener();
    }

    private void attachDrawListener() {
        // The constructor's caller holds the tree, so the weak reference cannot be cleared yet
        // here.
        viewRef.get().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            /**
             * Callback that gets invoked when the view tree is about to be drawn.
             */
            public final void onDraw() {
                if (redrawPending && !started) {
                    return;
                }
                scheduleDraw();
            }
        });
    }

    /**
     * Recycles the bitmap data currently in memory.
     */
    final void recycle() {
        // The field keeps pointing at the recycled bitmap. setAttributes must run again before the
        // next draw.
        Logger.logDebug(logComponent, "ViewCapturer/ recycle()");
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Start capturing the view. If there is a pending draw, the pending frame is drawn right away.
     */
    final void start() {
        Logger.logDebug(logComponent, "ViewCapturer/ start()");
        started = true;
        // The pending frame is drawn synchronously here rather than posted to the handler.
        if (redrawPending) {
            drawPendingFrame();
        }
    }

    /**
     * Stop capturing a view.
     */
    final void stop() {
        Logger.logDebug(logComponent, "ViewCapturer/ stop()");
        started = false;
    }

    /**
     * Draws all views registered in the view tree.
     *
     * @return
     *  True if the view tree contained at least one view, false otherwise
     */
    private boolean drawViews() {
        ((ScreenCaptureManager)host).getCanvas().restoreToCount(1);
        // Resetting both canvases to their base save level keeps transforms or clips left from
        // earlier draws out of this frame.
        canvas.restoreToCount(1);
        boolean everythingOK = false;
        for (ClientView view : viewRef.get().getViews()) {
            if (directDraw) {
                if (view.isOverlay()) {
                    drawScaled(view);
                } else {
                    drawView(view, ((ScreenCaptureManager)host).getCanvas());
                }
            } else if (!view.isOverlay()) {
                drawView(view, canvas);
            }
            // Any view in the list counts, even an overlay skipped on the bitmap path or a view
            // whose draw threw.
            everythingOK = true;
        }

        // Copy the captured bitmap to the host canvas and draw the overlay view on top of it
        if (everythingOK && !directDraw) {
            ((ScreenCaptureManager)host).getCanvas().drawBitmap(bitmap, 0, 0, paint);
            ClientView view = viewRef.get().getOverlayView();
            if (view != null) {
                drawScaled(view);
            }
        }

        return everythingOK;
    }

    /**
     * Draws the current frame.
     */
    private void drawPendingFrame() {
        // Skip drawing while screen capturing is disabled
        if (!captureEnabled) {
            return;
        }

        // With an empty tree, redrawPending stays set and nothing is swapped, so a later start()
        // tries again.
        if (drawViews()) {
            redrawPending = false;
            ((ScreenCaptureManager)host).swapBuffers();
        }
    }

    /**
     * Schedules the current frame for drawing via the handler. <br/>
     * Call this when the view hierarchy has been altered (dimensions, internal state)
     */
    final void scheduleDraw() {
        if (!started) {
            redrawPending = true;
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // We check again whether capturing is started in case it has been stopped
                // between when the runnable has been posted and when the runnable is being executed
                if (!started) {
                    return;
                }

                drawPendingFrame();
            }
       });
   }

    /**
     * Draw a view as specified by its {@link ClientView} wrapper, scaled by the density scale.
     */
    final void drawScaled(@NonNull ClientView view) {
        // The save and restore keep the density scale and the draw filter from leaking into later
        // draws on the host canvas.
        int checkPoint = ((ScreenCaptureManager)host).getCanvas().save();
        ((ScreenCaptureManager)host).getCanvas().setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
        ((ScreenCaptureManager)host).getCanvas().scale(densityScale, densityScale);
        drawView(view, ((ScreenCaptureManager)host).getCanvas());
        ((ScreenCaptureManager)host).getCanvas().restoreToCount(checkPoint);
    }

    /**
     * Draw a view as specified by its {@link ClientView} wrapper.
     */
    final void drawView(ClientView view, Canvas canvas) {
        // A failing view is only logged. The rest of the frame still draws and the frame still
        // counts as drawn.
        try {
            view.getView().draw(canvas);
        } catch (Exception e) {
            Logger.logDebug(logComponent, "ViewCapturer/Exception while drawing", e);
        }
    }

    /**
     * Sets the attributes necessary for capturing
     */
    final void setAttributes(int frameWidth, int frameHeight, float mySpinDensityScale, Bitmap.Config pixelFormat, int densityDpi) {
        Logger.logDebug(logComponent, "ViewCapturer/setAttributes() called with: frameWidth = [" + frameWidth + "], frameHeight = [" + frameHeight + "], mySpinDensityScale = [" + mySpinDensityScale + "], pixelFormat = [" + pixelFormat + "], densityDpi = [" + densityDpi + "]");
        // The bitmap is in scaled pixels, and the cast truncates. For example, 800x480 at scale
        // 1.5 gives 1200x720.
        bitmap = Bitmap.createBitmap((int)(frameWidth * mySpinDensityScale), (int)(frameHeight * mySpinDensityScale), pixelFormat);
        bitmap.setHasAlpha(false);
        canvas = new Canvas(bitmap);
        canvas.setDensity(densityDpi);
        densityScale = mySpinDensityScale;
    }
}
