/*
 * Tracks, per display ID, the root views of the windows currently shown on that display, so
 * getViews can list what is on one display or on all of them. Activity lifecycle callbacks add an
 * activity's root view on create and resume and drop it on pause and stop. Dialogs and
 * presentations are added and removed by explicit calls. Each add or remove first resolves the
 * display through getDisplayId and the view through findRootView, then edits the shared map under
 * the instance lock. A window whose display cannot be resolved is stored under -1, where only
 * getViews(-1) reaches it.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WLWindowManager
{
	private static WLWindowManager instance;
	/**
	 * Maps an Integer display ID to an ArrayList of root views; a display's list is created on its
	 * first add and kept even after it empties.
	 */
	private Map viewsByDisplay = new HashMap();
	
	private WLWindowManager()
	{
	}
	
	synchronized private void addView(int displayID, View view)
	{
		// The display's list is created even when view is null, so an add with no root view still
		// leaves an empty entry.
		if(!viewsByDisplay.containsKey(displayID))
		{
			viewsByDisplay.put(displayID, new ArrayList());
		}
		ArrayList list = (ArrayList) viewsByDisplay.get(displayID);
		// Duplicates are skipped, so an activity that is created and then resumed keeps a single
		// entry.
		if(view != null && !list.contains(view))
		{
			list.add(view);
		}
	}
	
	// Returns -1 when the display cannot be determined
	private int getDisplayId(Object window)
	{
		if(window == null)
		{
			return -1;
		}
		else if(window instanceof Activity)
		{
			WindowManager windowManager = ((Activity)window).getWindowManager();
			if(windowManager != null)
			{
				Display display = windowManager.getDefaultDisplay();
				if(display != null)
				{
					return display.getDisplayId();
				}
			}
		}
		else if(window instanceof Presentation)
		{
			// Presentation is a Dialog subclass, so this branch must stay ahead of the Dialog
			// branch, or a presentation would be resolved through its owner activity instead of
			// its own display.
			Display display = ((Presentation)window).getDisplay();
			if(display != null)
			{
				return display.getDisplayId();
			}
		}
		else if(window instanceof WLPresentation)
		{
			WLDisplay wlDisplay = ((WLPresentation)window).getDisplay();
			if(wlDisplay != null)
			{
				return wlDisplay.getDisplayId();
			}
		}
		else if(window instanceof Dialog)
		{
			Dialog dialog = (Dialog)window;
			// Example: a dialog with no owner activity whose context is not an Activity falls
			// through to its own window's default display; if that window, manager or display is
			// missing, the call ends in getDisplayId(null) and returns -1.
			Activity activity = dialog.getOwnerActivity();
			if(activity != null)
			{
				return getDisplayId(activity);
			}
			else
			{
				Context context = dialog.getContext();
				// When the context is an Activity, the window lookup below is skipped and that
				// activity's display is used.
				if(context instanceof Activity)
				{
					activity = ((Activity)context);
				}
				if(activity == null)
				{
					Window win = dialog.getWindow();
					if(win != null)
					{
						WindowManager windowManager = win.getWindowManager();
						if(windowManager != null)
						{
							Display display = windowManager.getDefaultDisplay();
							if(display != null)
							{
								return display.getDisplayId();
							}
						}
					}
				}
				return getDisplayId(activity);
			}
		}
		
		return -1;
	}
	
	/**
	 * The single instance is created lazily on the first call, and every caller shares its map.
	 */
	public static WLWindowManager getInstance()
	{
		if(instance == null)
		{
			instance = new WLWindowManager();
		}
		return instance;
	}
	
	/**
	 * Each supported window type yields the root of its window's view tree; null and any other
	 * type yield null, which addView then ignores.
	 */
	private View findRootView(Object object)
	{
		if(object == null)
		{
			return null;
		}
		else if(object instanceof Activity)
		{
			return getWindowRootView(((Activity)object).getWindow());
		}
		else if(object instanceof Presentation)
		{
			return getWindowRootView(((Presentation)object).getWindow());
		}
		else if(object instanceof Dialog)
		{
			return getWindowRootView(((Dialog)object).getWindow());
		}
		else if(object instanceof WLPresentation)
		{
			return getWindowRootView(((WLPresentation)object).getWindow());
		}
		
		return null;	
	}
	
	private View getWindowRootView(Window window)
	{
		if(window != null)
		{
			View decorView = window.getDecorView();
			if(decorView != null)
			{
				View rootView = decorView.getRootView();
				// Falls back to the decor view itself when getRootView yields null.
				if(rootView == null)
				{
					return decorView;
				}
				else
				{
					return rootView;
				}
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	synchronized private void removeView(int displayID, View view)
	{
		if(view != null)
		{
			// Removal matches with equals; an unknown display or a view not in the list leaves the
			// map unchanged, and an emptied list stays in the map.
			ArrayList list = (ArrayList) viewsByDisplay.get(displayID);
			if(list != null)
			{
				list.remove(view);
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	synchronized public ArrayList getViews(int displayID)
	{
		ArrayList retValue = new ArrayList<View>();
		
		// -1 collects the views of every display
		if(displayID == -1)
		{
			Iterator it = viewsByDisplay.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry pairs = (Map.Entry) it.next();
		        retValue.addAll((Collection) pairs.getValue());
			}
		}
		else if(viewsByDisplay.containsKey(displayID))
		{
			// For a single display the map's own list is returned rather than a copy, so the
			// caller sees later adds and removes on that display; an unknown display gets a new
			// empty list.
			retValue = (ArrayList) viewsByDisplay.get(displayID);
		}
		
		return retValue;
	}
	
	@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	void addActivityView(Activity activity)
	{
		int displayID = getDisplayId(activity);
		View view = findRootView(activity);
		this.addView(displayID, view);
	}
	
	public void onActivityCreated(Activity activity)
	{
		addActivityView(activity);
	}
	
	void removeActivityView(Activity activity)
	{
		int displayID = getDisplayId(activity);
		View view = findRootView(activity);
		this.removeView(displayID, view);
	}

	public void onActivityPaused(Activity activity)
	{
		removeActivityView(activity);
	}

	public void onActivityResumed(Activity activity)
	{		
		addActivityView(activity);
	}

	public void onActivityStopped(Activity activity)
	{
		removeActivityView(activity);
	}
	
	public void removeDialogView(Dialog dialog)
	{
		if(dialog != null)
		{
			int displayID = getDisplayId(dialog);
			View view = findRootView(dialog);
			this.removeView(displayID, view);
		}
	}
	
	/**
	 * The display key comes from the presentation, so this call must pass the same presentation
	 * used when adding, or the dialog's view stays listed.
	 */
	public void removePresentationDialogView(WLPresentation presentation, Dialog dialog)
	{
		int displayID = getDisplayId(presentation);
		View view = findRootView(dialog);
		this.removeView(displayID, view);
	}

	public void addDialogView(Dialog dialog)
	{
		int displayID = getDisplayId(dialog);
		View view = findRootView(dialog);
		this.addView(displayID, view);
	}
	
	/**
	 * The display comes from the presentation and the view from the dialog, so the dialog is
	 * listed under the presentation's display whatever its own window reports.
	 */
	public void addPresentationDialogView(WLPresentation presentation, Dialog dialog)
	{
		int displayID = getDisplayId(presentation);
		View view = findRootView(dialog);
		this.addView(displayID, view);
	}
	
	public void addPresentation(Presentation presentation)
	{
		int displayID = getDisplayId(presentation);
		View view = findRootView(presentation);
		this.addView(displayID, view);
	}
	
	public void removePresentation(Presentation presentation)
	{
		int displayID = getDisplayId(presentation);
		View view = findRootView(presentation);
		this.removeView(displayID, view);
	}
}
