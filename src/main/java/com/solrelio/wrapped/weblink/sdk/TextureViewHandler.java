/*
 * Mirrors the content of one TextureView onto an external canvas by copying the view's current
 * texture into a bitmap and painting that bitmap at the view's screen position. The handler
 * installs itself as the view's SurfaceTextureListener, keeps the listener it replaced, and
 * forwards every callback to it. Those callbacks set a dirty flag that tells draw when to capture
 * a new frame; otherwise draw repaints the cached bitmap. How bitmaps are allocated, reused and
 * recycled follows the WLMirrorMode flags, and one mode shares a single static bitmap among all
 * handlers under a class-wide lock. releaseResources hands the old listener back to the view and
 * frees the bitmaps.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

class TextureViewHandler
    implements WEBLINK.IViewHandler, TextureView.SurfaceTextureListener {
    /**
     * State shared by every handler for the shared-bitmap mode, read and written only while
     * holding sharedLock. sharedBitmap is the single bitmap offered for reuse, and
     * sharedBitmapInUse records whether some handler currently claims it as its own frame.
     */
    private static final Object sharedLock = new Object();
    private static Bitmap sharedBitmap = null;
    private static boolean sharedBitmapInUse = false;
    /**
     * bitmap holds the last captured frame that draw paints. previousBitmap is the spare buffer
     * for double buffering, and blankBitmap is an all-white reference used to detect and skip
     * empty frames.
     */
    private Bitmap bitmap;
    private Bitmap previousBitmap;
    private Bitmap blankBitmap;
    /**
     * Reused for each getLocationOnScreen call so draw does not allocate an array per frame.
     */
    private final int[] location = new int[2];
    private TextureView textureView;
    private TextureView.SurfaceTextureListener wrappedListener;
    /**
     * Set by the surface callbacks when the texture has new content; draw captures again only when
     * this is set or no bitmap exists yet.
     */
    private boolean frameDirty;

    /**
     * The existing listener is read before this handler replaces it, so callbacks can still reach
     * it and release can put it back.
     */
    public TextureViewHandler(TextureView textureView) {

        this.textureView = textureView;
        this.wrappedListener = textureView.getSurfaceTextureListener();
        this.textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void release() {
        releaseResources();
    }

    @Override
    public void refresh() {

    }

    /**
     * Synchronized with releaseResources so a frame is never captured while its bitmaps are being
     * recycled. The capture size is the view size divided by the current scale and multiplied by
     * the new scale. Exceptions are logged and swallowed, so a failed frame only skips painting.
     */
    @Override
    public synchronized void draw(Canvas canvas, float scaleX, float scaleY, int startX, int startY, float newXScale,
                                  float newYScale) {
        int width = textureView.getWidth();
        int height = textureView.getHeight();

        // Adding 0.5 before the int cast rounds to nearest: a width of 801 with scaleX 2 and
        // newXScale 1 gives 400.5 + 0.5 = 401.
        int newWidth = (int) ((width / scaleX) * newXScale + 0.5f);
        int newHeight = (int)((height / scaleY) * newYScale + 0.5f);

        try {
            // A cached bitmap of the wrong size cannot be refilled by getBitmap(Bitmap), so it is
            // dropped here and the capture below allocates one at the new size.
            if(bitmap != null && (bitmap.getWidth() != newWidth || bitmap.getHeight() != newHeight)) {
                // The size of the view has changed!
                if((!WLMirrorMode.getInstance().useDoubleBuffering) && (!WLMirrorMode.getInstance().useFreshBitmaps) && (!WLMirrorMode.getInstance().useSharedBitmap)) {
                    bitmap.recycle();
                    bitmap = null;
                } else if ((!WLMirrorMode.getInstance().useDoubleBuffering) && (!WLMirrorMode.getInstance().useFreshBitmaps)) {
                    synchronized (sharedLock) {
                        if (bitmap == sharedBitmap) {
                            // A shared bitmap whose area is too small for the new size is recycled
                            // and unpublished. A large enough one is only unclaimed so another
                            // handler of matching size can reuse it.
                            if (bitmap.getWidth() * bitmap.getHeight() < newWidth * newHeight) {
                                sharedBitmapInUse = false;
                                sharedBitmap = null;
                                bitmap.recycle();
                                bitmap = null;
                            } else {
                                sharedBitmapInUse = false;
                                bitmap = null;
                            }
                        } else {
                            bitmap.recycle();
                            bitmap = null;
                        }
                    }
                } else {
                    // In fresh or double-buffered mode all three bitmaps depend on the old size,
                    // so all are recycled and rebuilt on the next capture.
                    bitmap.recycle();
                    bitmap = null;
                    
                    if(previousBitmap != null) {
                        previousBitmap.recycle();
                        previousBitmap = null;
                    }
                    if(blankBitmap != null) {
                        blankBitmap.recycle();
                        blankBitmap = null;
                    }
                }
            }

            // Capture only when the texture changed or nothing is cached; otherwise the cached
            // frame is painted again.
            if(frameDirty || bitmap == null) {
                // Fresh mode allocates a new bitmap on each capture and recycles the one it
                // replaces.
                if (WLMirrorMode.getInstance().useFreshBitmaps) {
                    Bitmap freshFrame = textureView.getBitmap(newWidth, newHeight);
                    if(blankBitmap == null && freshFrame != null) {
                        blankBitmap = Bitmap.createBitmap(textureView.getContext().getResources().getDisplayMetrics(),
                                newWidth, newHeight, freshFrame.getConfig());
                        blankBitmap.eraseColor(Color.WHITE);
                    }

                    // A capture that fails or matches the all-white reference is discarded, so the
                    // last non-blank frame stays on screen.
                    if(freshFrame == null || freshFrame.sameAs(blankBitmap)) {
                        if(freshFrame != null) {
                            freshFrame.recycle();
                        }
                    } else {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        bitmap = freshFrame;
                    }

                    frameDirty = false;
                } else if (WLMirrorMode.getInstance().useDoubleBuffering) {

                    // Double buffering refills previousBitmap's storage when it exists, so
                    // steady-state capture does not allocate.
                    Bitmap freshFrame;
                    if(previousBitmap != null) {
                        freshFrame = textureView.getBitmap(previousBitmap);
                    } else {
                        freshFrame = textureView.getBitmap(newWidth, newHeight);
                    }

                    if(blankBitmap == null && freshFrame != null) {
                        blankBitmap = Bitmap.createBitmap(textureView.getContext().getResources().getDisplayMetrics(),
                                newWidth, newHeight, freshFrame.getConfig());
                        blankBitmap.eraseColor(Color.WHITE);
                    }

                    // On a non-blank frame the buffers swap: the frame just painted becomes the
                    // spare and the new capture becomes current. A blank capture is kept only as
                    // the spare.
                    if(freshFrame == null || freshFrame.sameAs(blankBitmap)) {
                        previousBitmap = freshFrame;
                    } else {
                        previousBitmap = bitmap;
                        bitmap = freshFrame;
                    }

                    frameDirty = false;
                } else if (WLMirrorMode.getInstance().useSharedBitmap) {
                    // Shared mode tries, in order: publish this handler's bitmap when none is
                    // shared, refill the shared bitmap it already owns, claim an unclaimed shared
                    // bitmap of the exact size, replace a shared bitmap that is too small, or else
                    // keep a private bitmap.
                    synchronized (sharedLock) {
                        if (sharedBitmap == null) {
                            sharedBitmapInUse = true;
                            if (bitmap != null) {
                                bitmap = textureView.getBitmap(bitmap);
                            } else {
                                bitmap = textureView.getBitmap(newWidth, newHeight);
                            }
                            sharedBitmap = bitmap;
                        } else if (bitmap == sharedBitmap) {
                            bitmap = textureView.getBitmap(sharedBitmap);
                            sharedBitmap = bitmap;
                        } else if (!sharedBitmapInUse && sharedBitmap.getWidth() == newWidth && sharedBitmap.getHeight() == newHeight) {
                            sharedBitmapInUse = true;
                            bitmap = textureView.getBitmap(sharedBitmap);
                            sharedBitmap = bitmap;
                        } else if (sharedBitmap.getWidth() * sharedBitmap.getHeight() < newWidth * newHeight) {
                            if (!sharedBitmapInUse) {
                                sharedBitmap.recycle();
                                sharedBitmap = null;
                            }
                            sharedBitmapInUse = true;
                            if (bitmap != null) {
                                bitmap = textureView.getBitmap(bitmap);
                            } else {
                                bitmap = textureView.getBitmap(newWidth, newHeight);
                            }
                            sharedBitmap = bitmap;
                        } else {
                            // use a unique bitmap for this view handler
                            if (bitmap != null) {
                                bitmap = textureView.getBitmap(bitmap);
                            } else {
                                bitmap = textureView.getBitmap(newWidth, newHeight);
                            }
                        }
                    }
                    frameDirty = false;
                } else {
                    // Default mode reuses a single bitmap in place and allocates only when none
                    // exists.
                    if (bitmap != null) {
                        bitmap = textureView.getBitmap(bitmap);
                    } else {
                        bitmap = textureView.getBitmap(newWidth, newHeight);
                    }
                    frameDirty = false;
                }
            }

            if(bitmap != null) {
                textureView.getLocationOnScreen(location);
                // Screen coordinates are mapped into canvas space by the same scale: location x
                // 100 with startX 20 and scaleX 2 gives 120 / 2 + 0.5 = 60.5, cast to 60.
                int x  = (int)(((location[0] + startX) / scaleX) + 0.5f);
                int y  = (int)(((location[1] + startY) / scaleY) + 0.5f);

                canvas.save();
                // Clearing the matrix makes x and y absolute canvas pixels regardless of any
                // transform the caller set; restore brings the caller's matrix back.
                canvas.setMatrix(null);
                canvas.drawBitmap(bitmap, x, y, null);
                canvas.restore();
            }
        } catch (Exception e) {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, "TextureViewHandler", "Surface View drawing error", e);
        }
    }

    /**
     * Running twice is harmless because textureView is cleared at the end and guards the whole
     * body. In shared mode a bitmap that is the shared one is only unclaimed, not recycled, since
     * it stays published for other handlers.
     */
    public synchronized void releaseResources() {
        if (textureView != null) {
            if (wrappedListener != null) {
                textureView.setSurfaceTextureListener(wrappedListener);
                wrappedListener = null;
            }
            if((!WLMirrorMode.getInstance().useDoubleBuffering) && (!WLMirrorMode.getInstance().useFreshBitmaps) && (!WLMirrorMode.getInstance().useSharedBitmap)) {
                if(bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            } else if ((!WLMirrorMode.getInstance().useDoubleBuffering) && (!WLMirrorMode.getInstance().useFreshBitmaps)) {
                synchronized (sharedLock) {
                    if (bitmap != null) {
                        if (bitmap == sharedBitmap) {
                            sharedBitmapInUse = false;
                        } else {
                            bitmap.recycle();
                        }
                        bitmap = null;
                    }
                }
            } else {
                if(bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if(previousBitmap != null) {
                    previousBitmap.recycle();
                    previousBitmap = null;
                }
                if(blankBitmap != null) {
                    blankBitmap.recycle();
                    blankBitmap = null;
                }
            }
            textureView = null;
        }
    }

    // TextureView.SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A newly available surface has content not yet captured.
        frameDirty = true;
        if(wrappedListener != null) {
            wrappedListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing the flag stops draw from capturing a destroyed surface. Returning true without
        // a wrapped listener tells TextureView it may release the SurfaceTexture itself.
        frameDirty = false;
        MCSLogger.logFormatted(MCSLogger.debugLevel, "TextureViewHandler", "onSurfaceTextureDestroyed: " + textureView);
        if(wrappedListener != null) {
            return wrappedListener.onSurfaceTextureDestroyed(surface);
        }
        
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        frameDirty = true;
        if(wrappedListener != null) {
            wrappedListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called for every new frame, so draw captures again on its next call.
        frameDirty = true;
        if(wrappedListener != null) {
            wrappedListener.onSurfaceTextureUpdated(surface);
        }
    }
}
