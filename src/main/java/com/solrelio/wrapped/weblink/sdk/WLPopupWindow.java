package com.solrelio.wrapped.weblink.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import app.view.reflect.PopupWindowAccess;

/**
 * Utility class that fixes popup windows positioned partially outside of
 * the offscreen area.
 */
class WLPopupWindow 
{
	private static final WLPopupWindow sInstance = new WLPopupWindow();
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public static WLPopupWindow getInstance() 
	{
		return sInstance;
	}
	
	/**
	 * Which edge of the offscreen area a popup window crosses.
	 */
	enum EWindowFix
	{
		WF_WithinBounds, 
		WF_ClipTop, 
		WF_ClipBottom;
	}

	/**
	 * Computes the window layout params with the given fix applied.
	 * 
	 * @param oldLayoutParams
	 *            the layout params to be fixed
	 * @param fix
	 *            the type of fix to be applied
	 * @return the new WindowManager.LayoutParams with the applied fix
	 */
	WindowManager.LayoutParams applyFix(WindowManager.LayoutParams oldLayoutParams,
			EWindowFix fix) 
	{
		WindowManager.LayoutParams layoutParams;

		final WLOffscreenMode offscreenMode = WLOffscreenMode.getInstance();
		int scaledHeight = offscreenMode.getScaledHeight();

		switch (fix) {
		case WF_ClipTop:
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(oldLayoutParams);
			layoutParams.y = 0;
			// Keeps the bottom edge where it was, capped at scaledHeight. With y=-50 and height 300,
			// the result is y=0 and height 250.
			layoutParams.height = Math.min(oldLayoutParams.y + oldLayoutParams.height, scaledHeight);
			break;
		case WF_ClipBottom:
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(oldLayoutParams);
			layoutParams.y = oldLayoutParams.y;
			// Ends the window at scaledHeight. With scaledHeight 1404, y=1200 and height 300, the
			// height becomes 204.
			layoutParams.height = scaledHeight - oldLayoutParams.y;
			break;
		case WF_WithinBounds:
		default:
			// Returns the same object, not a copy.
			layoutParams = oldLayoutParams;
			break;
		}

		return layoutParams;
	}

	/**
	 * Determine whether we should fix window property and if yes in which direction
	 * 
	 * @param layoutParams the layout params to be fixed
	 * @return the fix to be applied
	 */
	EWindowFix computeFix(WindowManager.LayoutParams layoutParams) 
	{
		EWindowFix windowFix = EWindowFix.WF_WithinBounds;
		final WLOffscreenMode offscreenMode = WLOffscreenMode.getInstance();
		int scaledHeight = offscreenMode.getScaledHeight();

		int windowTop = layoutParams.y;
		int windowBottom = layoutParams.y + layoutParams.height;

		// The top check wins; a window crossing both edges gets the top fix, which also caps its
		// height at the bottom edge. y==0 also counts.
		if (windowTop <= 0)
			windowFix = EWindowFix.WF_ClipTop;
		else if (windowBottom >= scaledHeight)
			windowFix = EWindowFix.WF_ClipBottom;

		return windowFix;
	}
	
	final ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener() 
	{
		@Override
		public void onChildViewRemoved(View parent, View child) 
		{
		}

		@Override
		public void onChildViewAdded(View parent, View child) 
		{
			// The prefix also matches nested classes whose names start with that string.
			if (parent == null || !parent.getClass().getName().startsWith("android.widget.PopupWindow")) 
			{
				return;
			}

			final View view = parent.getRootView();
			// applyFixes casts this root to ViewGroup, so non-ViewGroup roots must stop here.
			if (!(view instanceof ViewGroup) || !view.getClass().getName().contains("DecorView")) 
			{
				return;
			}
			
			try 
			{
				PopupWindow pw = PopupWindowAccess.getPopupWindow(view);
				if (pw != null) 
				{
					View anchor = PopupWindowAccess.getAnchor(pw);
					if (anchor != null) 
					{
						applyFixes((ViewGroup) view, pw, anchor);
					}
				}
			} 
			catch(Exception ex) 
			{
				MCSLogger.logError("WLPopupWindow", "onChildViewAdded:", ex);
			}
		}
	};

    /**
     * Applies the window properties fix on the UI thread.
     * 
     * @param view the view to be fixed
     * @param popup the popup window
     * @param anchor the view that is the popup's anchor
     */
    void applyFixes(final ViewGroup view, final PopupWindow popup, final View anchor) 
    {
    	// Runs later on the main looper, so exceptions from the casts below escape the try/catch
    	// in onChildViewAdded.
    	handler.post(new Runnable() 
    	{
    	
			@Override
			public void run() 
			{
				// Assumes window params on the root and FrameLayout params on the content view.
				// Otherwise ClassCastException is thrown.
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
				final FrameLayout.LayoutParams contentViewParams = (FrameLayout.LayoutParams) popup.getContentView().getLayoutParams();
	
				// Check whether we need to fix the window properties
				final EWindowFix windowFix = computeFix(layoutParams);
	
				if (windowFix != EWindowFix.WF_WithinBounds) 
				{
					// determine layout params considering the fix should be applied
					WindowManager.LayoutParams newLayoutParams = applyFix(layoutParams, windowFix);
					// fix and update the window properties
					popup.setHeight(newLayoutParams.height);
					popup.setClippingEnabled(false);
					contentViewParams.height = newLayoutParams.height;
					
					WindowManager wm = (WindowManager) WEBLINK.getInstance()
										.getContext()
										.getSystemService(Context.WINDOW_SERVICE);
					// A failed update is only logged; popup.update still runs afterwards.
					try
					{
						wm.updateViewLayout(view, newLayoutParams);
					}
					catch(Exception ex)
					{
						MCSLogger.logError("WLPopupWindow", "applyFixes: ", ex);
					}
					
					if (anchor != null)
						popup.update(anchor, newLayoutParams.width, newLayoutParams.height);
					else
						popup.update(newLayoutParams.width, newLayoutParams.height);
				}
			}		
		});
    }

	/**
	 * Subscribe for hierarchy changes
	 */
    public void register() 
	{
    	WLTreeViewObserver.getInstance().registerHierarchyListener(hierarchyListener);
	}

	/**
	 * UnSubscribe for hierarchy changes
	 */
    public void unregister()
	{
    	WLTreeViewObserver.getInstance().unregisterHierarchyListener(hierarchyListener);
    }
}
