/*
 * Redirects a SurfaceView's drawing into an offscreen WLSurface by swapping the view's callback
 * list and holder, reached through SurfaceViewAccess, for its own surfaceCallback and
 * wrappedHolder. attach2 saves the view's original callbacks, holder, format and size, installs
 * the replacements, then on the handler thread creates the WLSurface and replays
 * destroyed/created/changed so clients move to the offscreen surface. When the WLSurface reports a
 * frame, frameListener copies its bitmap onto the real holder's canvas, and draw copies it onto
 * another canvas at the view's screen position. destroy2 replays destruction and creation against
 * the original holder and puts the view's fields back. All shared fields are guarded by this
 * instance's monitor.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.utils.WLSurface;

import app.view.reflect.SurfaceViewAccess;

import java.util.ArrayList;

/**
 * Here we manipulate with the state in a way that allows us to share a SurfaceView between the screen and an
 * offscreen surface.
 * 
 *
 */
class SurfaceViewHandler implements WEBLINK.IViewHandler {
	/**
	 * Format and size are read from the view in attach2; width and height then follow
	 * surfaceChanged and size the WLSurface, and format is -1 after destroy2 or a failed attach.
	 */
	private int format, width, height;
	private SurfaceView view;

    /**
     * Set once attach2 has swapped the view's fields; destroy2 restores the view only when this is
     * true.
     */
    private boolean attached;
		
	/**
	 * The view's original callback list, which wrappedHolder's addCallback and removeCallback
	 * edit; null before attach and after destroy.
	 */
	private ArrayList<SurfaceHolder.Callback> callbacks;
	/**
	 * The view's real holder: frameListener draws into it and wrappedHolder forwards configuration
	 * calls to it.
	 */
	private SurfaceHolder holder;
	/**
	 * Offscreen target handed to clients; recreated on creation or a size change and released on
	 * destruction.
	 */
	private WLSurface surface;
	// The surface whose canvas is currently handed out by the wrapped holder.
	private Surface lockedSurface;
	/**
	 * Runs attach retries and client callbacks; destroy2 blocks until the callbacks it posts here
	 * have run.
	 */
	private final Handler handler;
	
	// This is the buffer for the SurfaceView's location on the screen
	private final int[] location = new int[2];
			
	/**
	 * This callback will be attached to the SurfaceHolder.
	 */
	private final Callback surfaceCallback = new Callback() {
		
		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
			
			MCSLogger.logFormatted(MCSLogger.debugLevel, TAG, "surfaceDestroyed()");

			// Clients are told with wrappedHolder, never the real holder, so they only ever see
			// the offscreen surface.
			synchronized (SurfaceViewHandler.this) {
				
	            if (surface != null) {
	            	surface.release();
	            	surface = null;
	            }
	            
	            for (Callback callback : callbacks) {
					callback.surfaceDestroyed(wrappedHolder);
				}
			}
		}
		
		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
			
			MCSLogger.logFormatted(MCSLogger.debugLevel, TAG, "surfaceCreated()");

			synchronized (SurfaceViewHandler.this) {

				if (surface != null) {
					surface.release();
				}
				// Sized from the stored width and height; any previous surface is released first
				// so only one exists at a time.
				surface = WLSurface.create(width, height);
            	surface.setOnFrameAvailableListener(frameListener);

            	for (Callback callback : callbacks) {
					callback.surfaceCreated(wrappedHolder);
				}
            	
			}
		}
		
		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
			
			MCSLogger.logFormatted(MCSLogger.debugLevel, TAG, "surfaceChanged()");

			synchronized (SurfaceViewHandler.this) {

				SurfaceViewHandler.this.format = format;
				
	            // Recreated only on a real size change: 1080x720 to 1080x720 keeps the surface,
	            // 720x1080 replaces it and clients get the new one through getSurface.
	            if ((width != SurfaceViewHandler.this.width) || (height != SurfaceViewHandler.this.height)) {

	            	SurfaceViewHandler.this.width = width;
	            	SurfaceViewHandler.this.height = height;

	            	surface.release();

	    			surface = WLSurface.create(SurfaceViewHandler.this.width, SurfaceViewHandler.this.height);
	            	surface.setOnFrameAvailableListener(frameListener);

	            }
			}
	            
            // Runs outside the lock with the same constant format 1 used in attach2, not the real
            // format.
            for (Callback callback : callbacks) {
				callback.surfaceChanged(wrappedHolder, 1, width, height);
			}
		}
	};
	
	/**
	 * Listener for the callback {@link SurfaceTexture.OnFrameAvailableListener}.
	 */
	private final OnFrameAvailableListener frameListener = new OnFrameAvailableListener() {
		
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			// The lock keeps surface and holder from being swapped or released during the copy.
			synchronized (SurfaceViewHandler.this) {
				if (surface != null && holder != null) {
					
					Canvas canvas = null;
					
					// Failure to lock the real canvas is swallowed and the frame is simply
					// dropped.
					try {
						Surface surface = holder.getSurface();
						if (surface != null && surface.isValid()) {
							canvas = holder.lockCanvas(null);
						}
					}
					catch (Throwable t) {
					}
					
					if (canvas != null) {
						// Copied unscaled at the origin of the real surface.
						canvas.drawBitmap(SurfaceViewHandler.this.surface.getBitmap(), 0, 0, null);
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	};
	
	/**
	 * This is a wrapping around the SurfaceHolder, so that it can be used by the SurfaceView.
	 */
	private final SurfaceHolder wrappedHolder = new SurfaceHolder() {

		@Override
		public void removeCallback(Callback callback) {
			synchronized (SurfaceViewHandler.this) {

				if (callbacks != null) {
					callbacks.remove(callback);
				}
			}
		}
		
		@Override
		public boolean isCreating() {
			synchronized (SurfaceViewHandler.this) {
				return (SurfaceViewHandler.this.holder != null) ? 
							SurfaceViewHandler.this.holder.isCreating() : false;
			}
		}
					
		@Override
		public Canvas lockCanvas(Rect dirty) {

			// Remembers the locked surface so unlockCanvasAndPost posts to the same one even if
			// the WLSurface is recreated in between; returns null when there is no offscreen
			// surface or locking throws.
			Surface surface = (SurfaceViewHandler.this.surface != null) ? 
					SurfaceViewHandler.this.surface.getSurface() : null;
			
			Canvas canvas = null;

			if (surface != null) {	
				try {
					canvas = surface.lockCanvas(dirty);
					lockedSurface = surface;
				}
				catch (Exception e) {
					MCSLogger.logWithThrowable(MCSLogger.errorLevel, TAG, "lockCanvas: ", e);
				}
			}
			return canvas;
		}

		@Override
		public Canvas lockCanvas() {
            // A null dirty rectangle locks the whole surface.
            return lockCanvas(null);
		}
		
		@Override
		public void addCallback(Callback callback) {
			synchronized (SurfaceViewHandler.this) {

				// callbacks is null outside an attach, so adds and removes made then are dropped.
				if (callbacks != null) {
					callbacks.add(callback);
				}
			}
		}

		@Override
		public void setType(int type) {
			synchronized (SurfaceViewHandler.this) {
				
				// Configuration calls go to the real holder, since only the drawing target is
				// replaced; each is ignored while holder is null.
				if (holder != null) {
					holder.setType(type);
				}
			}
		}
		
		@Override
		public void setSizeFromLayout() {
			synchronized (SurfaceViewHandler.this) {

				if (holder != null) {
					holder.setSizeFromLayout();
				}
			}
		}
		
		@Override
		public void setKeepScreenOn(boolean screenOn) {
			synchronized (SurfaceViewHandler.this) {

				if (holder != null) {
					holder.setKeepScreenOn(screenOn);
				}
			}
		}
		
		@Override
		public void setFormat(int format) {
			synchronized (SurfaceViewHandler.this) {

				if (holder != null) {
					holder.setFormat(format);
				}
			}
		}
		
		@Override
		public void setFixedSize(int width, int height) {
			synchronized (SurfaceViewHandler.this) {

				if (holder != null) {
					holder.setFixedSize(width, height);
				}
			}
		}
		
		@Override
		public Rect getSurfaceFrame() {
			synchronized (SurfaceViewHandler.this) {

				// Reports the real surface's frame, not the offscreen one.
				return holder != null ? holder.getSurfaceFrame() : null;
			}
		}
		
		@Override
		public Surface getSurface() {
			// Clients get the offscreen surface here, so anything they render goes to the
			// WLSurface.
			Surface surface = (SurfaceViewHandler.this.surface != null) ? 
					SurfaceViewHandler.this.surface.getSurface() : null;
			
			return surface;
		}
		
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			
			synchronized (SurfaceViewHandler.this) {
				// lockedSurface is cleared first, so a second unlock is a no-op, and posting is
				// skipped once the surface is no longer valid.
				Surface surface = lockedSurface;
				lockedSurface = null;
				if (surface != null && surface.isValid() && canvas != null) {
					surface.unlockCanvasAndPost(canvas);
				}
			}
		}
	};

    /**
     * attach2 checks the SurfaceViewAccess missing flags, so a failure here only leads to attach
     * doing nothing.
     */
    public SurfaceViewHandler(SurfaceView view, Handler handler) {

		try {
			SurfaceViewAccess.initFields();
		}
		catch (Exception e) {
			MCSLogger.logWithThrowable(MCSLogger.errorLevel, TAG, "SurfaceViewHandler()", e);
		}

    	this.handler = handler;
    	this.view = view;

    	MCSLogger.logFormatted(MCSLogger.infoLevel, TAG, "Created SurfaceViewHandler from view " + view.toString());
	}
	
	private static final String TAG = "SurfaceViewHandler";
	
	@Override
	public synchronized void detach() {
		destroy2();
	}
	
	@Override
	public synchronized void attach2() {

		// Without any of these reflective fields the view cannot be swapped, so attach quietly
		// does nothing.
		if (SurfaceViewAccess.isCallbacksMissing() ||
		    SurfaceViewAccess.isHolderMissing() ||
		    SurfaceViewAccess.isFormatMissing()) {
			return;
		}

		try {
			@SuppressWarnings("unchecked")
			ArrayList<SurfaceHolder.Callback> callbacks = SurfaceViewAccess.getCallbacks(view);
			this.callbacks = callbacks;
			this.holder = SurfaceViewAccess.getHolder(view);
			this.format = SurfaceViewAccess.getFormat(view);
			
			// On API 24 and later the requested size is used, falling back to the laid-out size
			// when it is zero or negative; older versions read the size fields directly.
			if (Build.VERSION.SDK_INT >= 24) {
				width = SurfaceViewAccess.isRequestedWidthMissing() ? 0 : SurfaceViewAccess.getRequestedWidth(view);
				if(width<=0) {
					width = view.getWidth();
				}
				
				height = SurfaceViewAccess.isRequestedHeightMissing() ? 0 : SurfaceViewAccess.getRequestedHeight(view);
				if(height<=0) {
					height = view.getHeight();
				}
			}
			else {
				width = SurfaceViewAccess.getWidth(view);
				height = SurfaceViewAccess.getHeight(view);
			}
			
			// Retried every 50 ms until both sides are positive; each retry reads callbacks,
			// holder and format again.
			if(width <=0 || height <=0) {
                MCSLogger.logFormatted(MCSLogger.debugLevel, TAG, "attach() original width <= 0, delaying");
				
                // The size is not known yet, so retry the attach later
                handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						 attach2();
					}
				}, 50);
                return;
			}			
			
			
			
            MCSLogger.logFormatted(MCSLogger.debugLevel, TAG, "attach()");
            // The view is left with only surfaceCallback, so it notifies this handler alone while
            // the originals stay in callbacks.
            ArrayList<Callback> surfaceCallbacks = new ArrayList<>();
			// We need to set the wrapped holder and the callback associated with it
			surfaceCallbacks.add(surfaceCallback);
			SurfaceViewAccess.setCallbacks(view, surfaceCallbacks);
			SurfaceViewAccess.setHolder(view, wrappedHolder);
			
			if (callbacks.size() == 0) {
				MCSLogger.logFormatted(MCSLogger.errorLevel, TAG, "There are no callbacks attached to the surface holder. " +
			                          "Nobody will be notified for changes!!! View: " + this.view.toString());
			}

			// Clients get surfaceDestroyed with the real holder, then created and changed with
			// wrappedHolder, which moves them from the real surface to the offscreen one.
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					// We need to emulate the creation and destruction of the surface.
					if (width > 0 && height > 0) {
						synchronized (SurfaceViewHandler.this) {
							if (surface != null) {
								surface.release();
							}
							surface = WLSurface.create(width, height);
							surface.setOnFrameAvailableListener(frameListener);
						}
				        
				        for (Callback callback : SurfaceViewHandler.this.callbacks ) {
				        	callback.surfaceDestroyed(holder);
							callback.surfaceCreated(wrappedHolder);
							callback.surfaceChanged(wrappedHolder, 1, width, height);
						}
					}
				}
			});
            // Set before the posted runnable has run.
            attached = true;
		}
		catch (Exception e) {
			MCSLogger.logWithThrowable(MCSLogger.errorLevel, TAG, "attach: ", e);
			// Cleared so this handler keeps none of the view's state after a failed attach.
			callbacks = null;
			holder = null;
			format = -1;
		}
	}

	@Override
	public synchronized void draw(Canvas canvas,
			float clipLeft, float clipTop, int viewWidth, int viewHeight,
			float scaleX, float scaleY) {
		
		try {
			// The bitmap is placed at the view's screen offset, so a view at (0, 120) is drawn
			// starting at y = 120 on the given canvas.
			view.getLocationOnScreen(location);
			int viewLeft = location[0];
			int viewTop = location[1];
			
			if (surface != null) {
				canvas.drawBitmap(surface.getBitmap(), viewLeft, viewTop, null);
			}
		} catch (Exception e) {
			MCSLogger.logError(TAG, "Surface View drawing error", e);
		}
		
	}
	
	public synchronized void destroy2() {
		if (attached) {
			
			try {
				MCSLogger.logFormatted(MCSLogger.debugLevel, TAG, "destroy() on " + Thread.currentThread());
				
				// We need to emulate the creation and destruction of the surface.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					for (Callback callback : callbacks ) {
						callback.surfaceDestroyed(wrappedHolder);					
					}
				}
				else {
					// destroy2 already holds this monitor; wait releases it so the posted runnable
					// can enter, and the done flag covers a notify that comes before wait and
					// spurious wakeups.
					final Object lock = SurfaceViewHandler.this;
					final boolean[] done = new boolean[1];
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (lock) {
								done[0] = true;
								for (Callback callback : callbacks ) {
									callback.surfaceDestroyed(wrappedHolder);					
								}
								
								lock.notify();
							}
						}
					});
					
					// Wait until the above code is processed
					synchronized (lock) {
						boolean interrupted = false;
						while (!done[0]) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								interrupted = true;
							}
						}
						// Waiting ignores interrupts, so the interrupt status is set again
						// afterwards.
						if (interrupted) {
							Thread.currentThread().interrupt();
						}
					}
				}
					
				// Here we restore the original state
				SurfaceViewAccess.setCallbacks(view, callbacks);
				// With the original list and holder back, the view reports to the clients directly
				// again.
				SurfaceViewAccess.setHolder(view, holder);
				
				// Creation is replayed with the real holder and the stored format and size so
				// clients go back to the screen surface.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					for (Callback callback : callbacks ) {
						callback.surfaceCreated(holder);
						callback.surfaceChanged(holder, format, width, height);
					}
				}
				else {
					final Object lock = SurfaceViewHandler.this;
					final boolean[] done = new boolean[1];
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (lock) {
								done[0] = true;
								for (Callback callback : callbacks ) {
									callback.surfaceCreated(holder);
									callback.surfaceChanged(holder, format, width, height);
								}
								
								lock.notify();
							}
						}
					});
					
					// Wait until the above code is processed
					synchronized (lock) {
						boolean interrupted = false;
						while (!done[0]) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								interrupted = true;
							}
						}
						if (interrupted) {
							Thread.currentThread().interrupt();
						}
					}
				}

			}
			catch (Exception e) {
				MCSLogger.logWithThrowable(MCSLogger.errorLevel, TAG, "destroy()", e);
			}
			finally {

                // Runs even if restoring failed, so the offscreen surface is always released and
                // the saved state is cleared.
                format = -1;
                width = height = 0;
                callbacks = null;
                holder = null;

            	if (surface != null) {
            		surface.release();
            		surface = null;
	            }
			}
			

        }

		// The view is dropped and attached cleared whether or not an attach had happened.
		view = null;

        attached = false;
    }
}
