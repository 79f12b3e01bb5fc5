/*
 * Mirrors a virtual display onto the host canvas. createDisplay builds a virtual display that
 * renders into an ImageReader surface. Each frame the reader delivers on a background handler is
 * copied into a reused bitmap, drawn to the host canvas and followed by swapBuffers. The capturing
 * flag gates drawing, so frames that arrive while it is false are acquired and dropped.
 * startCapture and stopCapture toggle this flag, and releaseDisplay tears everything down. One
 * lock serializes frame handling with stop and release, so a frame callback never runs against a
 * closed reader or a recycled bitmap.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.utils.Logger;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Captures the frames of a virtual display and renders them to the host canvas
 */
@MainThread
final class VirtualDisplayCapturer {

    interface CaptureSettings {

    }

    interface DisplayManagerProvider {

    }

    private static final Logger.LogComponent logComponent = Logger.LogComponent.VirtualDisplay;

    /**
     * Created in createDisplay; its handler receives the reader callbacks. releaseDisplay calls
     * onHide on it and drops it.
     */
    ScreenListener backgroundThread;

    private VirtualDisplay virtualDisplay;

    /**
     * Created from the first frame and reused after that. It is recycled and nulled only in
     * releaseDisplay, so a recreated display gets a new bitmap sized to its own frames.
     */
    Bitmap frameBitmap;

    /**
     * Null means no reader is open. Frame callbacks check this under the lock before touching the
     * reader.
     */
    private final AtomicReference<ImageReader> imageReaderRef = new AtomicReference<>();

    private final AtomicBoolean capturing = new AtomicBoolean(false);

    private final Paint paint;
    private final RenderHost host;
    private final CaptureSettings settings;
    private final DisplayManagerProvider displayProvider;
    /**
     * Guards the reader, the bitmap and the capturing flag against concurrent frame callbacks on
     * the background thread.
     */
    private final Object lock = new Object();

    VirtualDisplayCapturer(@NonNull RenderHost host, @NonNull CaptureSettings settings,
            @NonNull DisplayManagerProvider displayProvider) {
        this.host = host;
        this.settings = settings;
        this.displayProvider = displayProvider;
        this.paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    /**
     * Stop capturing frames and release the virtual display, the image reader and the frame bitmap.
     */
    final void releaseDisplay() {
        Logger.logDebug(logComponent, "VirtualDisplayCapturer/releaseMySpinDisplay");
        synchronized (lock) {
            // Clearing the flag and nulling the reader inside the lock makes a callback blocked on
            // the lock return early once it gets in.
            capturing.set(false);

            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (imageReaderRef.get() != null) {
                imageReaderRef.get().close();
                imageReaderRef.set(null);
            }

            if (backgroundThread != null) {
                backgroundThread.onHide();
                backgroundThread = null;
            }

            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
        }
    }

    /**
     * Start capturing frames.
     */
    final void startCapture() {
        Logger.logDebug(logComponent, "VirtualDisplayCapturer/start");
        // Frames are drawn only while this flag is true. Each frame callback checks it when it
        // runs.
        capturing.set(true);
    }

    /**
     * Stop capturing frames.
     */
    final void stopCapture() {
        Logger.logDebug(logComponent, "VirtualDisplayCapturer/stop");
        // Holding the lock makes this wait for any frame being drawn, so no frame is drawn after
        // it returns.
        synchronized (lock) {
            capturing.set(false);
        }
    }

    /**
     * Creates a virtual display with the specified name and the dimensions of the given screen.
     */
    final void createDisplay(String displayName, InternalMySpinScreen currentScreen) {
        Logger.logDebug(logComponent, "VirtualDisplayCapturer/createMySpinDisplay() called with: displayName = [" + displayName + "], currentScreen = [" + currentScreen + "]");
        int widthPixel = currentScreen.getResolution().getWidth();
        int heightPixel = currentScreen.getResolution().getHeight();
        int densityDpi = DensityCalculator.calculateDensityDpi(widthPixel, heightPixel, currentScreen.getPhysicalSize().getWidth(), currentScreen.getPhysicalSize().getHeight());
        // An existing display is kept only when its width, height and dpi all match the requested
        // screen. Any difference releases it and everything it owns, and rebuilds them.
        if(virtualDisplay != null) {
            DisplayMetrics currentDisplayMetrics = new DisplayMetrics();
            virtualDisplay.getDisplay().getMetrics(currentDisplayMetrics);
            if (currentDisplayMetrics.heightPixels != heightPixel
                    || currentDisplayMetrics.widthPixels != widthPixel
                    || currentDisplayMetrics.densityDpi != densityDpi) {
                Logger.logDebug(logComponent, "VirtualDisplayCapturer/vd will be recreated");
                releaseDisplay();
            } else {
                Logger.logWarning(logComponent, "VirtualDisplayCapturer/createMySpinDisplay display already exists ");
                return;
            }
        }
        backgroundThread = HandlerThreadFactory.createHandlerThread();
        backgroundThread.onDestroy();
        backgroundThread.onShow();

        // RGBA_8888 matches the in-memory byte order of an ARGB_8888 bitmap, so
        // copyPixelsFromBuffer needs no conversion. Two buffers let the display write one frame
        // while the other is being read.
        imageReaderRef.set(ImageReader.newInstance(widthPixel, heightPixel,
                PixelFormat.RGBA_8888, 2));
        // Used as both source and destination, so the padding columns at the right edge of
        // frameBitmap are never drawn.
        final Rect rect = new Rect(0, 0, widthPixel, heightPixel);
        imageReaderRef.get().setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            /**
             * Callback invoked by the reader when a new frame is available
             */
            @Override
            public final void onImageAvailable(ImageReader reader) {
                synchronized (lock) {
                    // releaseDisplay may have closed the reader between this callback being posted
                    // and the lock being acquired.
                    if (imageReaderRef.get() == null) {
                        Logger.logDebug(logComponent, "VirtualDisplayCapturer/skipping onImageAvailable because of closed imageReader");
                        return;
                    }
                    Image image = null;
                    try {
                        image = reader.acquireLatestImage();
                    } catch (IllegalStateException ex) {
                        Logger.logError(logComponent, "VirtualDisplayCapturer/skipping onImageAvailable because of IllegalStateException", ex);
                    }
                    // A null image means no new frame was ready or acquiring it failed, so nothing
                    // is drawn.
                    if (image == null) {
                        return;
                    }
                    // The image is still acquired and closed while capture is stopped so its
                    // buffer returns to the reader.
                    if (!capturing.get()) {
                        image.close();
                        return;
                    }
                    Image.Plane[] planes = image.getPlanes();

                    Buffer buffer = planes[0].getBuffer();
                    buffer.rewind();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be longer than the visible width. For example, a width of 1280, a
                    // pixel stride of 4 and a row stride of 5184 give 64 bytes of padding. That is
                    // 16 extra pixels, so the bitmap is 1296 wide and each buffer row fills
                    // exactly one bitmap row.
                    int rowPadding = rowStride - pixelStride * image.getWidth();

                    if (frameBitmap == null) {
                        frameBitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    frameBitmap.copyPixelsFromBuffer(buffer);
                    // Closed only after the copy, because the buffer belongs to the image.
                    image.close();
                    Canvas canvas = ((ScreenCaptureManager)host).getCanvas();
                    canvas.drawBitmap(frameBitmap, rect, rect, paint);
                    ((ScreenCaptureManager)host).swapBuffers();
                }
            }
        }, backgroundThread.getHandler());
        Surface surface = imageReaderRef.get().getSurface();
        // The display renders into the reader's surface, so each composed frame triggers
        // onImageAvailable on the background handler.
        virtualDisplay = ((DefaultDisplayManagerProvider) displayProvider).owner.displayManager.createVirtualDisplay(displayName, widthPixel, heightPixel, densityDpi, surface, 2);
    }
}
