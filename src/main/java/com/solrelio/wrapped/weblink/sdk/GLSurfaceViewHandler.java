/*
 * Places itself between a GLSurfaceView and its renderer so the GL output can be painted onto
 * another canvas. The constructor uses RendererAccess to install this object as the view's
 * renderer and keeps the old renderer in wrappedRenderer, which then receives every GL callback.
 * After each forwarded frame, onDrawFrame hands the backBuffer bitmap to
 * WLImageUtils.glReadPixels, and draw2 paints that bitmap scaled at the view's screen position.
 * destroy, also reached through release, restores the old renderer.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import app.view.reflect.RendererAccess;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.utils.WLImageUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class GLSurfaceViewHandler implements WEBLINK.IViewHandler, GLSurfaceView.Renderer 
{
    static {
        try
        {
            RendererAccess.initRendererField();
        } catch (Exception e)
        {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, "GLSurfaceViewHandler - static initializer", "init()", e);
        }
    }

    private static int instanceCount = 0;
    /**
     * While this is false, log emits nothing, so every log call below is silent.
     */
    private static boolean debugLogging = false;

    /**
     * Scratch array shared by onDrawFrame (GL viewport x, y, width, height) and draw2 (screen x,
     * y). Both methods synchronize on this, so the two uses never interleave.
     */
    private final int[] viewport = new int[4];
    private GLSurfaceView view;
    private GLSurfaceView.Renderer wrappedRenderer;
    private Bitmap backBuffer;
    private final String tag = createTag();
    private int drawFrameCounter = 0;
    private int drawCounter = 0;

    private static String createTag() 
    {
        // Locks the class because instances may be built on different threads. The pre-increment
        // makes the first tag end in 1 and the third in 3.
        synchronized (GLSurfaceViewHandler.class) 
        {
            return "GLSurfaceViewHandler " + ++instanceCount;
        }
    }

    public GLSurfaceViewHandler(GLSurfaceView view) 
    {
    	log("GLSurfaceViewHandler()", true);
        this.view = view;
        interceptView();
    }
    
    /**
     * Returns null when reflection fails. Null never equals this, so draw2 treats the view as not
     * intercepted and tries again.
     */
    private GLSurfaceView.Renderer getViewRenderer2() 
    {
    	GLSurfaceView.Renderer retVal = null;
    	
        try {
            retVal = RendererAccess.getRenderer(view);
        } catch (Exception e)
        {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, tag, "getViewRenderer()", e);
        }	
    	
    	return retVal;
    }

    private void interceptView() 
    {
        log("interceptView", true);

        // If the reflected field is unavailable, nothing changes, and draw2 calls back here until
        // interception succeeds.
        if (!RendererAccess.isRendererMissing())
        {
            GLSurfaceView.Renderer current = getViewRenderer2();
            // Skipping when the view already holds this keeps wrappedRenderer from pointing at
            // itself, which would make onDrawFrame recurse without end.
            if (current != this) 
            {
                setViewRenderer2(this);
                wrappedRenderer = current;
                log("renderer changed", true);
            } else 
            {
                log("renderer unchanged", true);
            }
        } else 
        {
            log("no mFieldRenderer yet...", true);
        }
    }

    /**
     * The flag b lets callers throttle output: draw2 and onDrawFrame pass true only on the first
     * of every 100 calls.
     */
    private void log(String message, boolean b) 
    {
        if (debugLogging && b) 
        {
            MCSLogger.logFormatted(MCSLogger.debugLevel, tag, message);
        }
    }

    private void setViewRenderer2(GLSurfaceView.Renderer renderer) 
    {
        try 
        {
            RendererAccess.setRenderer(view, renderer);
            log("setViewRenderer", true);
        } catch (Exception e)
        {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, tag, "setViewRenderer()", e);
        }
    }
    
    @Override
    public void release()
    {
        destroy();
    }

    @Override
    public void pause() 
    {
    }

    /**
     * Draws the last frame captured from the GLSurfaceView onto the canvas.
     * 
     * @param canvas: The canvas to render to
     * @param scaleX: The scaling factor in the X axis
     * @param scaleY: The scaling factor in the Y axis
     * @param offsetX: The X offset of the view
     * @param offsetY: The Y offset of the view
     * @param viewHierarchyScaleX: The view hierarchy scaling factor in the X axis
     * @param viewHierarchyScaleY: The view hierarchy scaling factor in the Y axis
     */
    @Override
    public synchronized void draw2(Canvas canvas, float scaleX, float scaleY, int offsetX, int offsetY, float viewHierarchyScaleX, float viewHierarchyScaleY) 
    {
        int width = view.getWidth();
        int height = view.getHeight();
        
        ++drawCounter;
        if (drawCounter > 100)
        	drawCounter = 1;
        
        boolean b = (1 == drawCounter);
        log("draw(), m_onDrawFrameCounter: " + drawFrameCounter, b);
        
        // Adding 0.5 before truncation rounds positive results: width 1080 with scaleX 2 gives
        // 540.5, stored as 540.
        int newWidth = (int) (width/ scaleX + 0.5F);
        int newHeight = (int) (height/ scaleY + 0.5F);

        if (getViewRenderer2() == this) 
        {
        	log("draw(), scaleX = " + scaleX + ", scaleY = " + scaleY + ", offsetX = " + offsetX + ", offsetY = " + offsetY + ", viewHierarchyScaleX = " + viewHierarchyScaleX + ", viewHierarchyScaleY = " + viewHierarchyScaleY, b);
            if (null != backBuffer) 
            {
                view.getLocationOnScreen(viewport);
                // Screen position plus the caller's offset, scaled and rounded like the size: 100
                // + 20 with scaleX 2 gives 60.
                int offsetX1 = (int) ((viewport[0] + offsetX)/ scaleX + 0.5F);
                int offsetY1 = (int) ((viewport[1] + offsetY)/ scaleY + 0.5F);
                
                canvas.save();
                // Clearing the matrix drops any transform on the canvas, so the destination
                // rectangle is in raw canvas pixels. Save and restore give the caller back its
                // matrix.
                canvas.setMatrix(null);
                
                // The whole bitmap is stretched into the scaled rectangle; the view-hierarchy
                // scales are only logged.
                canvas.drawBitmap(backBuffer, new Rect(0, 0, backBuffer.getWidth(), backBuffer.getHeight()), new RectF(offsetX1, offsetY1, offsetX1 + newWidth, offsetY1 + newHeight), null);
                
                log("draw(), offsetX1 = " + offsetX1 + ", offsetY1 = " + offsetY1 + ", offsetX1 + width = " + (offsetX1 + newWidth) + ", offsetY1 + height = " + (offsetY1 + newHeight), b);
                
                canvas.restore();
            } else 
            {
                log("draw() - ERROR: the back buffer is not initialized yet!", b);
            }
        } else 
        {
            log("draw(), view not intercapted yet!", true);
            // Nothing is painted on this call; the view is intercepted again so that later frames
            // can fill backBuffer.
            interceptView();
        }
    }

    public synchronized void destroy() 
    {
    	log("destroy", true);
        if (null != view) 
        {
        	log("destroy - m_view != null", true);
        	// restore the original renderer of the view
            if(getViewRenderer2() == this) 
        	{
                setViewRenderer2(wrappedRenderer);
        	}
            wrappedRenderer = null;
            view = null;
        }
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) 
    {
        ++drawFrameCounter;
        if (drawFrameCounter > 100)
        	drawFrameCounter = 1;
        
        boolean b = (1 == drawFrameCounter);
        log("onDrawFrame", b);
        if (null != wrappedRenderer) 
        {
            log("onDrawFrame - calling m_renderer", b);
            // Forwarding first means the framebuffer holds the wrapped renderer's output before
            // the bitmap is filled below.
            wrappedRenderer.onDrawFrame(gl);
            log("onDrawFrame - m_renderer called", b);
            // Entries 2 and 3 receive the viewport width and height, and backBuffer is rebuilt
            // whenever either one differs.
            gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
            if ((null == backBuffer) || 
                (backBuffer.getWidth() != viewport[2]) || 
                (backBuffer.getHeight() != viewport[3])) 
            {
            	log("onDrawFrame - will create back buffer", true);
                if (null != backBuffer) 
                {
                    backBuffer.recycle();
                    backBuffer = null;
                }
                backBuffer = Bitmap.createBitmap(viewport[2], viewport[3], Bitmap.Config.ARGB_8888);
                log("onDrawFrame - back buffer created", true);
            }
            if (null != backBuffer) 
            {
            	log("onDrawFrame - glReadPixels", b);
            	WLImageUtils.glReadPixels(backBuffer, true);
            	log("onDrawFrame- after glReadPixels", b);
            } else 
            {
            	log("onDrawFrame - failed to create backbuffer", true);
            }

        } else 
        {
            log("onDrawFrame - NO Renderer!", true);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
    	log("onSurfaceChanged", true);
        // The view now calls only this object, so creation and size events must be passed on for
        // the wrapped renderer to set up its state.
        if (null != wrappedRenderer) 
        {
            wrappedRenderer.onSurfaceChanged(gl, width, height);
        	log("onSurfaceChanged", true);
        } else 
        {
        	log("onSurfaceChanged - NO renderer!", true);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
        if (null != wrappedRenderer) 
        {
            wrappedRenderer.onSurfaceCreated(gl, config);
        	log("onSurfaceCreated", true);
        } else 
        {
        	log("onSurfaceCreated - NO renderer!", true);
        }
    }

}
