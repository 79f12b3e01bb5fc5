/*
 * Captures rendered frames into a pair of bitmaps and hands each requested frame, compressed into
 * shared memory, to the connected client. Calls must follow initialize, onConnected,
 * updateFrameAttributes and then startCapture; the initialized and connected flags turn
 * out-of-order calls into IllegalStateException. Drawing goes into the back buffer via getCanvas
 * and is published by swapBuffers, while onFrameRequest on a binder thread marks a screen id busy
 * and passes it to frameRequester, whose handler thread runs CompressionCallback. That callback
 * waits for a swap, compresses the front buffer and reports through onFrameCompressed; stop and
 * onDisconnected clear request state and release resources.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import androidx.annotation.BinderThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.bosch.myspin.serversdk.compression.Compressor;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

@MainThread
public final class ScreenCaptureManager implements RenderHost {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;

    /**
     * Copy-on-write, so the loop in updateFrameAttributes iterates a snapshot even if a listener
     * is added or removed meanwhile.
     */
    private final CopyOnWriteArraySet<MySpinScreenListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * True for a screen id while its request is being compressed. Further requests for that id are
     * ignored until the compression callback sets it back to false.
     */
    private final ConcurrentHashMap<Integer, Boolean> frameRequestState = new ConcurrentHashMap<>();

    ScreenListener frameRequester;
    private VirtualDisplayCapturer streamer;
    private DisplayMetrics displayMetrics;
    private MySpinInterface frameSource;
    private Compressor compressor;
    private Paint paint;
    private int captureType;

    /**
     * Volatile because swapBuffers sets it and the compression thread reads and clears it; true
     * means the front buffer holds a frame not yet compressed.
     */
    private volatile boolean frameReady;
    private boolean initialized;
    private boolean connected;
    private MemoryBuffer sharedMemory;
    private ViewCapturer virtualDisplay;
    @Nullable
    private String token;
    private ServiceBridge serviceBridge;
    private InternalMySpinScreen screen;
    /**
     * Divisor used by buildScreenInfo; a change through setScaleFactor only affects screens built
     * afterwards.
     */
    private float scaleFactor = 1.5f;

    /*
     * swapLock is used to synchronize buffer swap access.
     */
    private final Object swapLock = new Object();
    /*
     * bufferLock is used to synchronize access to buffers.
     */
    private final Object bufferLock = new Object();
    /**
     * Front holds the frame being compressed, back the one being drawn; both are null until
     * updateFrameAttributes and again after onDisconnected.
     */
    @NonNull
    private final AtomicReference<FrameBuffer> frontBuffer = new AtomicReference<>();
    @NonNull
    private final AtomicReference<FrameBuffer> backBuffer = new AtomicReference<>();


    public interface ServiceBridge {

    }

    /**
     * Codes 3 and 4 share ARGB_8888; any unlisted code falls back to RGB_565 with a warning
     * instead of failing, so a config is always returned.
     */
    public static Bitmap.Config pixelFormatToConfig(final int pixelFormat) {
        Bitmap.Config config;
        switch (pixelFormat) {
            case 2:
                config = Bitmap.Config.RGB_565;
                break;
            case 3:
            case 4:
                config = Bitmap.Config.ARGB_8888;
                break;
            default:
                config = Bitmap.Config.RGB_565;
                Logger.logWarning(logComponent,"ScreenCaptureManager/Unknown pixel format: " + pixelFormat);
        }
        return config;
    }

    public final float getFrameScale() {
        // Scale against a 424-pixel reference height, e.g. density 2.0 and height 848 give 2.0 /
        // 2.0 = 1.0; it needs both displayMetrics and screen, so it throws NullPointerException
        // before updateFrameAttributes.
        return displayMetrics.density / (screen.getResolution().getHeight() / 424.0f);
    }

    @WorkerThread
    final void onFrameCompressed(final int length, final int typeFlags, final int screenId) {
        // Clearing the busy mark first lets the next request for this id through as soon as this
        // frame is sent on.
        frameRequestState.put(screenId, false);
        frameSource.sendTouchData(length, typeFlags, screenId);
    }

    @WorkerThread
    private final class CompressionCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(final Message message) {
            // The screen id travels as the message's what field.
            final int frameScreenId = message.what;
            synchronized (swapLock) {
                // The loop guards against spurious wakeups; the thread blocks here until
                // swapBuffers sets frameReady.
                while (!frameReady) {
                    try {
                        swapLock.wait();
                    } catch (final InterruptedException e) {
                        Logger.logWarning(Logger.LogComponent.ScreenCapturing, "ScreenCaptureManager/FrameBuffer swapping failed", e);
                        // swapper should propagate interruption
                        Thread.currentThread().interrupt();
                        // Release the busy mark so later requests for this id are not ignored.
                        frameRequestState.put(frameScreenId, false);
                        return true;
                    }
                }
            }

            // bufferLock keeps swapBuffers, updateFrameAttributes and onDisconnected from
            // replacing or recycling the front buffer during compression.
            synchronized (bufferLock) {
                if (frontBuffer.get() == null) {
                    Logger.logError(logComponent, "ScreenCaptureManager/FrontBuffer is null. Compression not started!");
                    return true;
                }
                final int frameBufferScreenId = frontBuffer.get().getScreenId();
                // A frame drawn for another screen id is not sent; this return and the one above
                // leave frameRequestState and frameReady as they are.
                if (frameBufferScreenId != frameScreenId) {
                    Logger.logWarning(logComponent, "ScreenCaptureManager/Dropping frame: requested screen id = "
                            + frameScreenId + ", frame screenId = " + frameBufferScreenId);
                    return true;
                }


                int length = 0;
                try {
                    if (sharedMemory == null) {
                        Logger.logError(logComponent, "ScreenCaptureManager/SharedMemoryFile is null. Compression not started!");
                        frameRequestState.put(frameScreenId, false);
                        return true;
                    }
                    length = compressor.compress(frontBuffer.get().getBitmap(), sharedMemory);
                } catch (final IOException e) {
                    Logger.logError(logComponent,  "CompressionCallback/ compression failed.", e);
                }
                // On IOException length stays 0 and the result is still reported, so the busy mark
                // is cleared either way.
                onFrameCompressed(length, compressor.getCompressionType(), frameBufferScreenId);
                // Clearing frameReady makes the next request wait for a fresh swap.
                frameReady = false;
            }

            return true;
        }
    }

    @NonNull
    private InternalMySpinScreen buildScreenInfo(final ClientData clientData) {
        final int height = clientData.getHeight();
        final int width = clientData.getWidth();
        final int physicalHeight = clientData.getPhysicalHeight();
        final int physicalWidth = clientData.getPhysicalWidth();
        final int compressionSupported = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED");
        final int compressionOverride = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE");
        final int compressionType = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");
        final int pixelFormat = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT");
        final int pixelEndianness = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS");
        final int screenId = clientData.getScreenId();
        final int layoutRowCount = clientData.getLayoutRowCount();
        // Example: density 3.0, the default scaleFactor 1.5 and height 424 give 3.0 / (1.5 × 1.0)
        // = 2.0; a taller screen lowers the factor.
        final float scaleFactor = displayMetrics.density / (this.scaleFactor * (height / 424.0f));

        return new InternalMySpinScreen.Builder()
                .setScreenId(screenId)
                .setResolution(width, height)
                .setPhysicalSize(physicalWidth, physicalHeight)
                .setPixelEndianness(pixelEndianness)
                .setPixelFormat(pixelFormat)
                .setLayoutRowCount(layoutRowCount)
                .setSelectedCompressionType(Compressor.selectCompressionType(compressionSupported, compressionOverride, compressionType))
                .setDensityScaleFactor(scaleFactor)
                .build();
    }

    public final MySpinScreen getScreen() {
        return screen;
    }

    public final void unregisterScreenListener(final MySpinScreenListener screenListener) {
        Logger.logDebug(logComponent, "ScreenCaptureManager/unregisterScreenListener() called with: screenListener = [" + screenListener + "]");
        listeners.remove(screenListener);
    }

    public final boolean isUpdateNeeded(final ClientData clientData) {
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/isUpdateNeeded: not connected");
        }
        // Builds a description from clientData and compares it with the current screen through
        // equals, without changing any state.
        return !buildScreenInfo(clientData).equals(screen);
    }

    @MainThread
    public final float getDensityScaleFactor() {
        return screen.getDensityScaleFactor();
    }

    public final Canvas getCanvas() {
        // Throws NullPointerException before updateFrameAttributes or after onDisconnected, while
        // the back buffer is null.
        return backBuffer.get().getCanvas();
    }

    public final void swapBuffers() {
        // Swapping under bufferLock means the compression thread never sees the pair halfway
        // through, with both references on the same bitmap.
        synchronized (bufferLock) {
            final FrameBuffer tmp = frontBuffer.get();
            frontBuffer.set(backBuffer.get());
            backBuffer.set(tmp);
        }
        synchronized (swapLock) {
            // notifyAll runs before frameReady is set, but waiters cannot re-check the flag until
            // this block releases swapLock, so they see true.
            swapLock.notifyAll();
            frameReady = true;
        }
    }

    @BinderThread
    public final void onFrameRequest(final int requestedScreenId) {
        if (!connected) {
            Logger.logError(logComponent, "ScreenCaptureManager/onFrameRequestImpl: not connected");
            return;
        }
        // Requests for any screen other than the current one are ignored.
        if (screen.getId() != requestedScreenId) {
            Logger.logWarning(logComponent, "ScreenCaptureManager/onFrameRequestImpl() is dropped, screenId = ["
                    + requestedScreenId + "], does not match with current screen id=" + screen.getId());
            // do nothing/ignore
            return;
        }

        final Boolean requestInProgress = frameRequestState.get(requestedScreenId);
        // Only one compression per screen id at a time; repeat requests are dropped rather than
        // queued.
        if (Boolean.TRUE.equals(requestInProgress)) {
            return;
        }
        final FrameBuffer buffer = frontBuffer.get();
        if (buffer == null) {
            frameRequestState.put(requestedScreenId, false);
            Logger.logWarning(logComponent, "ScreenCaptureManager/onFrameRequestImpl, frontFrameBuffer is null");
            return;
        }
        // Marked busy before handing off, so a request arriving meanwhile is dropped by the check
        // above.
        frameRequestState.put(requestedScreenId, true);

        frameRequester.onState(requestedScreenId);
    }

    public final void updateFrameAttributes(final ClientData clientData, final DisplayMetrics metrics) {
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/updateFrameAttributes: initialized");
        }

        // Metrics are stored before buildScreenInfo because the density scale is computed from
        // them.
        displayMetrics = metrics;
        final InternalMySpinScreen newScreen = buildScreenInfo(clientData);
        final boolean screenIdChanged = (screen != null && screen.getId() != newScreen.getId());
        final boolean isUpdateNeeded = !newScreen.equals(screen);
        Logger.logDebug(logComponent, "ScreenCaptureManager/updateFrameAttributes(): newScreen = ["
                + newScreen + "], metrics = [" + metrics + "], isUpdateNeeded = [" + isUpdateNeeded + "]");
        // Same description as before, so buffers, compressor and virtual display are left as they
        // are.
        if (!isUpdateNeeded) {
            Logger.logDebug(logComponent, "ScreenCaptureManager/updateFrameAttributes(): no update is needed");
            return;
        }

        final int compressionSupported = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED");
        final int compressionOverride = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE");
        final int compressionType = clientData.getExtras().getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");

        synchronized (bufferLock) {
            displayMetrics = metrics;
            updatePaint();

            //do the reset of all components only if we have screen change
            Logger.logDebug(logComponent, "ScreenCaptureManager/updateFrameAttributes, updating attributes");
            // Shared memory is fetched again on each update; a null result is only logged, and
            // CompressionCallback then skips compression.
            sharedMemory = frameSource.getSettings();
            if (sharedMemory == null) {
                Logger.logError(logComponent,"ScreenCaptureManager/updateFrameAttributes not possible to obtain the shared memory");
            }

            screen = newScreen;
            Bitmap.Config configuration = pixelFormatToConfig(screen.getPixelFormat());
            // The config is forced to ARGB_8888 when the selected compression type is 1 or on
            // Android O and later.
            if (Compressor.selectCompressionType(compressionSupported, compressionOverride, compressionType)
                    == 1) {
                configuration = Bitmap.Config.ARGB_8888;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                configuration = Bitmap.Config.ARGB_8888;
            }

            // True when the forced config differs from the client's format, e.g. pixel format 2
            // maps to RGB_565, so on O this is true; the compressor is told about it below.
            final boolean pixelFormatIsChanged = (configuration != pixelFormatToConfig(screen.getPixelFormat()));
            final int width = screen.getResolution().getWidth();
            final int height = screen.getResolution().getHeight();
            final int pixelFormat = screen.getPixelFormat();
            final int pixelEndianness = screen.getPixelEndianness();

            // Both buffers get new bitmaps of the full resolution tagged with the current screen
            // id, so requests for an old id are dropped by CompressionCallback.
            final Bitmap bitmap = Bitmap.createBitmap(width, height, configuration);
            bitmap.setHasAlpha(false);
            final Bitmap tmp = Bitmap.createBitmap(width, height, configuration);
            tmp.setHasAlpha(false);

            backBuffer.set(new FrameBuffer(screen.getId(), tmp));
            frontBuffer.set(new FrameBuffer(screen.getId(), bitmap));
            compressor.setFrameAttributes(width, height, pixelFormat, pixelEndianness, pixelFormatIsChanged);
            compressor.setCompressionParameters(compressionSupported, compressionOverride, compressionType);
            //virtual display updating
            virtualDisplay.setAttributes(width, height, screen.getDensityScaleFactor(), configuration, displayMetrics.densityDpi);
        }
        // A token exists only after ensureToken, so the display is recreated for the new screen
        // only when one was requested earlier.
        if (token != null){
            Logger.logDebug(logComponent, "ScreenCaptureManager/onVirtualDisplayRequested");
            streamer.createDisplay(token, screen);
        }
        // Listeners hear only about screen id changes, not other attribute changes, and not on the
        // first update when there was no previous screen.
        if (screenIdChanged) {
            for (final MySpinScreenListener screenListener : listeners) {
                screenListener.onScreenChanged(screen);
            }
        }
    }

    public final void onConnected() {
        Logger.logDebug(logComponent, "ScreenCaptureManager/onConnected");
        if (!initialized) {
            throw new IllegalStateException("ScreenCaptureManager/onConnected: not initialized");
        }
        // The handler thread created here runs CompressionCallback for the frame requests passed
        // on by onFrameRequest.
        frameRequester = HandlerThreadFactory.createHandlerThreadWithCallback(new CompressionCallback());
        frameRequester.onDestroy();
        frameRequester.onShow();

        // The casts require serviceBridge to be a ServiceBridgeImpl; any other implementation
        // given to initialize throws ClassCastException here.
        virtualDisplay = ((ServiceBridgeImpl) serviceBridge).createSession(this);
        streamer = new VirtualDisplayCapturer(this, new DefaultCallback(),
                new CallbackAdapter((ServiceBridgeImpl) serviceBridge));

        // Set last, so other methods treat the manager as connected only once all helpers exist.
        connected = true;
    }

    public final void startCapture(final int captureType) {
        Logger.logDebug(logComponent, "ScreenCaptureManager/start with type: " + CaptureTypeNames.typeName(captureType));
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/start: not connected");
        }
        synchronized (bufferLock) {
            // updateFrameAttributes must have run since connecting.
            if (frontBuffer.get() == null || backBuffer.get() == null) {
                throw new IllegalStateException("ScreenCaptureManager/start: no attributes");
            }
            // Stored so stop picks the matching capturer.
            this.captureType = captureType;
            if (captureType == 1) {
                // Type 1 resizes to the resolution times the density factor, e.g. 800×480 with
                // factor 2.0 gives 1600×960 buffers; other types keep the size and only take the
                // device densityDpi.
                final int width = (int) (screen.getResolution().getWidth() * screen.getDensityScaleFactor());
                final int height = (int) (screen.getResolution().getHeight() * screen.getDensityScaleFactor());
                frontBuffer.get().resize(width, height, displayMetrics.densityDpi);
                backBuffer.get().resize(width, height, displayMetrics.densityDpi);
                virtualDisplay.start();
            } else {
                frontBuffer.get().setDensityDpi(displayMetrics.densityDpi);
                backBuffer.get().setDensityDpi(displayMetrics.densityDpi);
                streamer.startCapture();
            }
        }
    }

    public final void markFrameNotReady() {
        frameReady = false;
    }

    public final void initialize(@NonNull final MySpinInterface frameSource, @NonNull final Compressor compressor,
                           @NonNull final ServiceBridge serviceBridge, @NonNull final DisplayMetrics displayMetrics) {
        this.frameSource = frameSource;
        this.compressor = compressor;
        this.displayMetrics = displayMetrics;
        this.serviceBridge = serviceBridge;
        initialized = true;
    }

    public final void reset() {
        // Leaves compressor, buffers and the connected flag untouched; those are released by
        // onDisconnected.
        frameSource = null;
        displayMetrics = null;
        serviceBridge = null;
        initialized = false;
    }

    public final void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public final float getScaleFactor() {
        return scaleFactor;
    }

    public final void stop() {
        Logger.logDebug(logComponent, "ScreenCaptureManager/stop");
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/stop: not connected");
        }
        if (captureType == 1) {
            virtualDisplay.stop();
        } else {
            streamer.stopCapture();

        }
        // Clearing busy marks and frameReady lets a later start accept requests and wait for a
        // fresh swap.
        frameRequestState.clear();
        markFrameNotReady();
    }

    public final void onVirtualDisplayRequested() {
        Logger.logDebug(logComponent, "ScreenCaptureManager/onVirtualDisplayRequested");
        // Passes the current token, which is null unless ensureToken ran earlier.
        streamer.createDisplay(token, screen);
    }

    @Nullable
    public final String getToken() {
        return token;
    }

    public final void onDisconnected() {
        Logger.logDebug(logComponent, "ScreenCaptureManager/onDisconnected");
        if (!connected) {
            throw new IllegalStateException("ScreenCaptureManager/onDisconnected: not connected");
        }
        frameRequestState.clear();

        //stop request
        frameRequester.onHide();
        frameRequester = null;

        // Buffers and shared memory are released under bufferLock so a compression in progress
        // finishes with them first.
        synchronized (bufferLock) {
            if (sharedMemory != null) {
                sharedMemory.release();
            }
            sharedMemory = null;
            if (backBuffer.get() != null) {
                backBuffer.get().recycle();
                backBuffer.set(null);
            }
            if (frontBuffer.get() != null) {
                frontBuffer.get().recycle();
                frontBuffer.set(null);
            }
        }
        if (compressor != null) {
            compressor.release();
            compressor = null;
        }
        paint = null;
        //virtual display recycling
        if (virtualDisplay != null) {
            virtualDisplay.recycle();
            virtualDisplay = null;
        }
        if (streamer != null) {
            streamer.releaseDisplay();
            streamer = null;
        }
        // Clearing screen and connected returns the manager to its pre-connect state; onConnected
        // can run again while initialized is still set.
        screen = null;
        connected = false;
    }

    public final void registerScreenListener(final MySpinScreenListener screenListener) {
        Logger.logDebug(logComponent, "ScreenCaptureManager/registerScreenListener() called with: screenListener = [" + screenListener + "]");
        listeners.add(screenListener);
    }

    public final void ensureToken() {
        // The token is created once and kept across disconnects; neither reset nor onDisconnected
        // clears it.
        if (token == null) {
            token = DensityCalculator.createToken();
        }
    }

    private void updatePaint() {
        // Text size scales with density, e.g. density 2.0 gives 24 pixels.
        final int textSize = (int) ((displayMetrics.density) * 12);

        paint = new Paint();
        final Typeface tp = Typeface.create("Helvetica", Typeface.BOLD);
        paint.setTypeface(tp);
        paint.setTextScaleX(1.25f);
        paint.setColor(0xAAFF0000);
        paint.setTextSize(textSize);
    }

    @MainThread
    public static void setVirtualDisplayEnabled(final boolean feature) {
        // Writes a static field of ViewCapturer, so the setting applies process-wide rather than
        // to one manager.
        ViewCapturer.directDraw = feature;
    }
}
