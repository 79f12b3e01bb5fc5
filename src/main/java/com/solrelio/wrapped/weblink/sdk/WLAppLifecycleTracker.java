/*
 * Tracks the app's activities through the application lifecycle callbacks, keeping one
 * ActivityItem per created activity in two weak maps (keyed by activity and by decor view) and in
 * an ordered stack. Each item replaces its activity's window callback so that offscreen activities
 * are hooked when attached and touches can be diverted while connected. lockActivities and
 * unlockActivities act only for app mode 3: they recreate offscreen activities, keep screens on,
 * force portrait and show a non-cancelable lock dialog on the topmost live activity, and the
 * unlock call undoes these. A counter of resumed activities reports app pause and resume to
 * WEBLINK, and each resume schedules a delayed idle check.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * This class is responsible to the automatic handling of the lock screen feature.
 * In addition, it is used to track the application's Activities life cycle and 
 * inform webLink about every change in an Activity state called by the Application.onActivity_XXX callbacks.
 */
class WLAppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	
	/**
	 * Per-activity state, created in onActivityCreated and dropped in onActivityDestroyed; holds
	 * the activity only weakly so the item never needs the activity to exist.
	 */
	static class ActivityItem {
		/**
		 * Set true in onActivityCreated and onActivityDestroyed only when WEBLINK reports a
		 * connection at that moment, false otherwise.
		 */
		boolean enabled;
		/**
		 * True only when this code added FLAG_KEEP_SCREEN_ON itself, so only those windows get the
		 * flag cleared again; a window that already had the flag is left as it was.
		 */
		boolean keepScreenOn = false;
		boolean created;
		boolean resumed;
		boolean started;
		boolean attached;
		
		/**
		 * Records whether WLActivityUtils.hookActivity was last called for this activity, so
		 * lockActivities does not hook an activity that onAttachedToWindow already hooked.
		 */
		boolean hooked;

		/**
		 * Like started and resumed, but set true only when connected and the activity is
		 * offscreen; otherwise kept false.
		 */
		boolean wlStarted;
		boolean wlResumed;
		
		/**
		 * Non-null only between startInvalidateTimer (on resume) and stopInvalidateTimer (on
		 * pause, or once the activity is collected).
		 */
		Timer invalidateTimer;
		
		final WeakReference<Activity> activityRef;		
		final boolean offscreen;
		final boolean nonWL;
		/**
		 * The window callback in place before the constructor installed interceptCallback; every
		 * intercept method forwards to it, so it must be read before setCallback replaces it.
		 */
		final Window.Callback originalCallback;
		/**
		 * Orientation to restore on unlock; captured at creation and again just before
		 * lockActivities forces portrait.
		 */
		int savedOrientation;

        Dialog lockDialog;
	    /**
	     * Field initializers run before this body, so interceptCallback is already built when it
	     * is installed; nonWL and offscreen come only from which marker interfaces the activity
	     * implements.
	     */
	    ActivityItem (Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
			nonWL = activity instanceof INonWLActivity;
			offscreen = activity instanceof IWLOffscreenActivity;
			originalCallback = activity.getWindow().getCallback();
			activity.getWindow().setCallback(interceptCallback);
		}
	
	    private View inflateLockView() {
	    	// Inflates through the context held by WEBLINK rather than the activity; with a null
	    	// root the layout's own root layout params are not applied to any parent.
	    	LayoutInflater inflater = (LayoutInflater)WEBLINK.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.wl_lock_screen, null);
            return view;
        }
	    
	    @SuppressWarnings("deprecation")
		private void showLockDialog(Activity activity, View view) {
            // Rebuilt on each call, and lockDialog keeps the latest dialog so dismissLockDialog
            // can close it later.
            lockDialog = new Dialog(activity, R.style.WLLockScreenDialog);
            lockDialog.setContentView(view);
            // Neither the back key nor taps outside can close the dialog, so it stays until
            // dismissLockDialog is called.
            lockDialog.setCancelable(false);
            lockDialog.setCanceledOnTouchOutside(false);
            
            Window window = lockDialog.getWindow();
            // Keeps the device awake while the lock dialog is showing, independent of the activity
            // window's own flags.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog's existing callback is captured before replacement so each wrapper method
            // can still forward to it.
            final Window.Callback original = window.getCallback();
            // Every input event on the lock screen is reported to the mirror mode before dispatching it
            window.setCallback(new Window.Callback() {
                
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    original.onWindowFocusChanged(hasFocus);
                }

                @Override
                public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                    original.onWindowAttributesChanged(attrs);
                }

                @Override
                public boolean onSearchRequested() {
                    return original.onSearchRequested();
                }

                @Override
                public View onCreatePanelView(int featureId) {
                    return original.onCreatePanelView(featureId);
                }

                @Override
                public boolean onCreatePanelMenu(int featureId, Menu menu) {
                    return original.onCreatePanelMenu(featureId, menu);
                }

                @Override
                public boolean onPreparePanel(int featureId, View v, Menu menu) {
                    return original.onPreparePanel(featureId, v, menu);
                }

                @Override
                public boolean onMenuOpened(int featureId, Menu menu) {
                    return original.onMenuOpened(featureId, menu);
                }

                @Override
                public boolean onMenuItemSelected(int featureId, MenuItem item) {
                    return original.onMenuItemSelected(featureId, item);
                }

                @Override
                public void onContentChanged() {
                    original.onContentChanged();
                }

                @Override
                public void onPanelClosed(int featureId, Menu menu) {
                    original.onPanelClosed(featureId, menu);
                }
                
                @Override
                public void onAttachedToWindow() {   
                    original.onAttachedToWindow();
                }

                @Override
                public void onDetachedFromWindow() {
                    original.onDetachedFromWindow();
                }

                // Action mode callbacks on the lock dialog do nothing and are not forwarded to the
                // original callback.
                @Override
                public void onActionModeStarted(ActionMode mode) {                    
                }

                @Override
                public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
                    
                    return null;
                }

                @Override
                public void onActionModeFinished(ActionMode mode) {                    
                }

                @Override
                public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int flag) {
                    
                    return null;
                }

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                	WLMirrorMode.getInstance().onUserInteraction(window);

                    return original.dispatchKeyEvent(event);
                }

                @Override
                public boolean dispatchPopulateAccessibilityEvent(
                        AccessibilityEvent event) {
                	WLMirrorMode.getInstance().onUserInteraction(window);

                    return original.dispatchPopulateAccessibilityEvent(event);
                }

                @Override
                public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                	WLMirrorMode.getInstance().onUserInteraction(window);

                    return original.dispatchKeyShortcutEvent(event);
                }

                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                	WLMirrorMode.getInstance().onUserInteraction(window);
                	
                    return original.dispatchTouchEvent(ev);
                }

                @Override
                public boolean dispatchTrackballEvent(MotionEvent ev) {
                	WLMirrorMode.getInstance().onUserInteraction(window);

                    return original.dispatchTrackballEvent(ev);
                }

                @Override
                public boolean dispatchGenericMotionEvent(MotionEvent ev) {
                	WLMirrorMode.getInstance().onUserInteraction(window);

                    return original.dispatchGenericMotionEvent(ev);
                }

                @Override
                public boolean onSearchRequested(SearchEvent event) {
                    return original.onSearchRequested(event);
                }                           
            });
            // Shown over the given activity; the caller has already checked that the activity is
            // still alive.
            lockDialog.show();
        }
	    
        /**
         * Does nothing if the activity has been collected; otherwise lets a registered lock screen
         * handler veto or supply the view, falling back to the built-in layout.
         */
        void lockScreen() {
        	Activity activity = activityRef.get();
        	
            if(activity != null) {
                View view = null;

                IWLLockScreenHandler handler = WEBLINK.getInstance().getLockScreenHandler();
                if(handler != null) {
                    // A veto returns before any dialog is created, so lockDialog stays as it was
                    // and no view is inflated.
                    if(!handler.allowInternalLockScreen()) {
                    	MCSLogger.logInfo(TAG, "onProjectionStarted: handler refused internal lock screen.");
                        return;
                    }
                    // The default layout id is passed so a handler can build its view from it; a
                    // null result falls through to the built-in inflation below.
                    view = handler.getLockScreenView(activity, R.layout.wl_lock_screen);
                }
                
                if(view == null) {
                    view = inflateLockView();
                }

                showLockDialog(activity, view);
            }            
        }
	    
	    /**
	     * Safe to call repeatedly: after the first dismissal lockDialog is null and later calls do
	     * nothing.
	     */
	    void dismissLockDialog() {
	        if(null != lockDialog) {
	            lockDialog.dismiss();
	            lockDialog = null;
	        }
	    }	    
	    
	    /**
	     * Redraws the activity's decor view from the Timer's background thread, which is why
	     * postInvalidate is used: it queues the invalidate onto the view's UI thread.
	     */
	    void startInvalidateTimer() {
	    	invalidateTimer = new Timer();
	    	// First run after 500 ms, then every 200 ms, so about five redraws per second while
	    	// the activity stays resumed.
	    	invalidateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Activity activity = activityRef.get();
					if (activity != null) {
						activity.getWindow().getDecorView().postInvalidate();
					} else {
						// Once the activity is collected the timer cancels itself and clears
						// invalidateTimer, so it does not keep running with nothing to redraw.
						stopInvalidateTimer();
					}
				}
			}, 500, 200);			
	    }
	    
	    /**
	     * Cancelling stops future runs; clearing the field lets a later resume start a fresh
	     * Timer, as a cancelled Timer cannot schedule again.
	     */
	    void stopInvalidateTimer()  {
	    	if (invalidateTimer != null) {
	    		invalidateTimer.cancel();
	    		invalidateTimer = null;
	    	}
	    }

	    // Wraps the activity's own window callback to track attach/detach and intercept touches
		private final Window.Callback interceptCallback = new Window.Callback() {
			
			// Callbacks with no extra work just delegate to originalCallback; with none saved,
			// object results are null and boolean results are false (the && short-circuits).
			@Override
			public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
				return originalCallback != null ? originalCallback.onWindowStartingActionMode(callback) : null;
			}
			
			@Override
			public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
				if (originalCallback != null) {
					originalCallback.onWindowAttributesChanged(params);
				}
			}
			
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				if (originalCallback != null) {
					originalCallback.onWindowFocusChanged(hasFocus);
				}
			}
			
			@Override
			public boolean onSearchRequested() {
				return originalCallback != null && originalCallback.onSearchRequested();
			}
			
			@Override
			public void onPanelClosed(int featureId, Menu menu) {
				if (originalCallback != null) {
					originalCallback.onPanelClosed(featureId, menu);
				}
			}
			
			@Override
			public boolean onPreparePanel(int featureId, View view, Menu menu) {
				return originalCallback != null && originalCallback.onPreparePanel(featureId, view, menu);
			}
			
			@Override
			public boolean onMenuOpened(int featureId, Menu menu) {
				return originalCallback != null && originalCallback.onMenuOpened(featureId, menu);
			}
			
			@Override
			public boolean onMenuItemSelected(int featureId, MenuItem item) {
				return originalCallback != null && originalCallback.onMenuItemSelected(featureId, item);
			}
			
			@Override
			public boolean onCreatePanelMenu(int featureId, Menu menu) {
				return originalCallback != null && originalCallback.onCreatePanelMenu(featureId, menu);
			}
			
			@Override
			public View onCreatePanelView(int featureId) {
				return originalCallback != null ? originalCallback.onCreatePanelView(featureId) : null;
			}
			
			@Override
			public void onContentChanged() {
				if (originalCallback != null) {
					originalCallback.onContentChanged();
				}				
			}
			
			@Override
			public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
				return originalCallback != null ? originalCallback.onWindowStartingActionMode(callback, type) : null;
			}
			
			@Override
			public boolean onSearchRequested(SearchEvent event) {
				return originalCallback != null && originalCallback.onSearchRequested(event);
			}
			
			@Override
			public void onActionModeStarted(ActionMode mode) {
				if (originalCallback != null) {
					originalCallback.onActionModeStarted(mode);
				}
			}
			
			@Override
			public void onActionModeFinished(ActionMode mode) {
				if (originalCallback != null) {
					originalCallback.onActionModeFinished(mode);
				}
			}
			
			@Override
			public void onAttachedToWindow() {
				// Hooks on attach only when connected and the activity is offscreen; in every
				// other case hooked is reset to false so lockActivities will hook it later if
				// needed.
				MCSLogger.logInfo(TAG, "activity[" + activityRef.get() + "] onAttachedToWindow: ");
				attached = true;
				if (WEBLINK.getInstance().isConnected() && 
					offscreen) {
					hooked = true;
					WLActivityUtils.hookActivity(activityRef.get());
				} else {
					hooked = false;
				}
					

				if (originalCallback != null) {
					originalCallback.onAttachedToWindow();
				}
			}

			@Override
			public void onDetachedFromWindow() {
				MCSLogger.logInfo(TAG, "activity[" + activityRef.get() + "] onDetachedFromWindow: ");
				attached = false;
				// Offscreen activities are unhooked and their view removed from WLWindowManager on
				// detach whatever the connection state; hooked ends false in both branches.
				if (offscreen) {
					hooked = false;
					WLActivityUtils.unhookActivity(activityRef.get());
					WLWindowManager.getInstance().removeActivityView(activityRef.get());
				} else {
					hooked = false;
				}					

				if (originalCallback != null) {
					originalCallback.onDetachedFromWindow();
				}
			}

			
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// While connected, WLActivityUtils gets the first look at each touch; if it
				// consumes the event, the activity's own callback never sees it.
				if (WEBLINK.getInstance().isConnected()) {
					Activity activity = activityRef.get();
					if (WLActivityUtils.handleTouchEvent(ev, activity)) {
						return true;
					}
				}
				// Reached when not connected or when WLActivityUtils does not consume the touch;
				// without a saved callback the touch is reported as unhandled.
				return originalCallback != null && originalCallback.dispatchTouchEvent(ev);
			}
			
			@Override
			public boolean dispatchTrackballEvent(MotionEvent ev) {
				return originalCallback != null && originalCallback.dispatchTrackballEvent(ev);
			}
			
			@Override
			public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent ev) {
				return originalCallback != null && originalCallback.dispatchPopulateAccessibilityEvent(ev);
			}
			
			@Override
			public boolean dispatchKeyShortcutEvent(KeyEvent ev) {
				return originalCallback != null && originalCallback.dispatchKeyShortcutEvent(ev);
			}
			
			@Override
			public boolean dispatchKeyEvent(KeyEvent ev) {
				return originalCallback != null && originalCallback.dispatchKeyEvent(ev);				
			}
			
			@Override
			public boolean dispatchGenericMotionEvent(MotionEvent ev) {
				return originalCallback != null && originalCallback.dispatchGenericMotionEvent(ev);
			}
		};

	}
	
	private static final String TAG = "WLAppLifecycleTracker";
	
	/**
	 * Both maps hold their keys weakly and are filled together in onActivityCreated; the
	 * decor-view map lets removeNonWLViews find an item from a bare view.
	 */
	private final WeakHashMap<Activity, ActivityItem> itemsByActivity = new WeakHashMap<Activity, WLAppLifecycleTracker.ActivityItem>();
	private final WeakHashMap<View,  ActivityItem> itemsByDecorView = new WeakHashMap<View, ActivityItem>();

	/**
	 * Items are in creation order, and a re-created activity is moved to the end. The last element
	 * is the most recently created activity, and lockActivities shows the lock dialog only on the
	 * last one that is still alive and not finishing.
	 */
	private final List<ActivityItem> activityStack = new ArrayList<WLAppLifecycleTracker.ActivityItem>();
	/**
	 * Counts resumes minus pauses and never goes below zero, since the decrement in
	 * onActivityPaused is guarded.
	 */
	private int resumedCount = 0;
	
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * this tracker.
	 */
	private final Handler handler = new Handler();
	int getResumedCount() {
		return resumedCount;
	}

    /**
     * Only mode 3 does anything; any other value falls out of the switch untouched.
     */
    void lockActivities(int currentMode) {
    	switch (currentMode) {
    	case 3:
       		WLPopupWindow.getInstance().register();
    		// First pass over every live item: recreates offscreen activities that are not
    		// finishing and keeps each screen on.
    		for (ListIterator<ActivityItem> i = activityStack.listIterator(); i.hasNext();) {
    			ActivityItem item = i.next();
    			Activity activity = item.activityRef.get();
    			if (activity == null) {
    				continue;
    			}

    			if (item.offscreen) {
    				if (activity.isFinishing() == false) {
    					activity.recreate();
    					// hooked prevents a second hookActivity and addActivityView if
    					// onAttachedToWindow already hooked this activity while connected.
    					if (!item.hooked) {	    					
    						item.hooked = true;	    					
		    				WLActivityUtils.hookActivity(activity);
		    				WLWindowManager.getInstance().addActivityView(activity);
    					}
    				} else {
    					MCSLogger.logInfo(TAG, "onProjectionStarted: " + activity + " is finishing.");
    				}
    			}

    			// The !keepScreenOn guard matters: a second pass would see the flag this code
    			// added and wrongly record that the window already had it, losing the right to
    			// clear it.
    			if (!item.keepScreenOn && (currentMode == 3 || currentMode == 1)) {
    				// Example: window flags without FLAG_KEEP_SCREEN_ON give prevState false, so
    				// keepScreenOn becomes true and unlock later clears the flag; with the flag
    				// already set, keepScreenOn stays false.
    				boolean prevState = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;    				 
    				 item.keepScreenOn = !prevState;
    				 activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			}
    		}

    		// Second pass from the end of the stack, i.e. newest first, skipping collected and
    		// finishing activities.
    		for (int n = activityStack.size() - 1; n >= 0; n--) {
    			ActivityItem item = activityStack.get(n);
    			Activity activity = item.activityRef.get();
    			if (activity == null || activity.isFinishing()) {
    				continue;
    			}
    	        // Saved right before forcing portrait so unlockActivities can put back whatever
    	        // orientation was requested at lock time.
    	        item.savedOrientation = activity.getRequestedOrientation();
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			item.lockScreen();
    			// Stops after the first match so at most one activity, the newest usable one,
    			// shows the lock dialog.
    			break;
    		}
    		break;
    	}
    }

    /**
     * Mirrors lockActivities for mode 3, but acts on every live item rather than only the top one,
     * since any item may own a dialog or a kept-on flag.
     */
    void unlockActivities(int previousMode) {
    	switch (previousMode) {
    	case 3:
    		WLPopupWindow.getInstance().unregister();
    		for (ListIterator<ActivityItem> i = activityStack.listIterator(); i.hasNext();) {
    			ActivityItem item = i.next();
    			Activity activity = item.activityRef.get();
    			if (activity == null) {
    				continue;
    			}

    			// Dialogs are dismissed on every live item; items without one are unaffected.
    			item.dismissLockDialog();
    			if (item.offscreen) {
    				if (activity.isFinishing() == false) {
    					activity.recreate();
    				} else {
    					MCSLogger.logInfo(TAG, "onProjectionStarted: " + activity + " is finishing.");
    				}
    			}
    			// Clears the flag only where keepScreenOn shows this code added it.
    			if (item.keepScreenOn) {
    				item.keepScreenOn = false;
    				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			}
    			
    			// Restores only while the activity still requests portrait; if the orientation was
    			// changed to something else meanwhile, that request is kept.
    			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
    				activity.setRequestedOrientation(item.savedOrientation);
    			}
    		}
    		break;
    	}
    }

    /**
     * Removes from the given list every view that is the decor view of a tracked activity
     * implementing INonWLActivity; untracked views stay.
     */
    void removeNonWLViews(List<View> viewsList) {
    	List<View> foundViews = new ArrayList<View>();
    	for (View view : viewsList) {
    		ActivityItem activityItem = itemsByDecorView.get(view);
    		if (activityItem != null && activityItem.nonWL) {
    			foundViews.add(view);
    		}
    	}
    	// Matches are gathered first and removed afterwards, because removing during the for-each
    	// loop would throw ConcurrentModificationException.
    	viewsList.removeAll(foundViews);
    }
	
	@Override
	public void onActivityCreated(Activity activity,
			Bundle savedInstanceState) {
		
		MCSLogger.logInfo(TAG, "onActivityCreated: " + activity);
		
		View decorView = activity.getWindow().getDecorView();

		// An item already exists only if this same activity instance was created before and not
		// destroyed; it is then moved to the end of the stack rather than duplicated.
		ActivityItem item = itemsByActivity.get(activity);
		if (item == null) {
			item = new ActivityItem(activity);
			itemsByActivity.put(activity, item);
			itemsByDecorView.put(decorView, item);
		} else {
			MCSLogger.logInfo(TAG, "onActivityStarted - reusing item");
			activityStack.remove(item);
		}
				
		// Appended last in both cases, so the end of activityStack is always the most recently
		// created activity.
		activityStack.add(item);

        // Read before any forced portrait below, so it holds the activity's own requested
        // orientation.
        item.savedOrientation = activity.getRequestedOrientation();
		
		item.created = true;

		// Preparation and hooking happen only if connected at creation; activities created while
		// disconnected are set up later by lockActivities.
		if (WEBLINK.getInstance().isConnected()) {
			WLWindowManager.getInstance().onActivityCreated(activity);
			
			item.enabled = true;
			WLActivityUtils.prepareActivity(activity);

			if (item.offscreen) {
				WLActivityUtils.prepareOffscreenActivity(activity);
			}
			
			int currentMode = WEBLINK.getInstance().getAppMode();

			// An offscreen activity created while mode 3 is active gets the lock dialog at once
			// instead of waiting for lockActivities.
			if (item.offscreen && currentMode == 3) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				item.lockScreen();
			}

			// Same ownership rule as in lockActivities: keepScreenOn records whether this code,
			// not the app, set the flag.
			if (!item.keepScreenOn && (currentMode == 3 || currentMode == 1)) {
				boolean prevState = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;    				 
				 item.keepScreenOn = !prevState;
				 activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}	
			
		} else {
			item.enabled = false;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
		MCSLogger.logInfo(TAG, "onActivityDestroyed: " + activity);
		
		// Activities created before this tracker was registered have no item and are only logged.
		ActivityItem item = itemsByActivity.get(activity);
		if (item != null) {
			item.created = false;
			// The lock dialog is dismissed whenever its activity is destroyed.
			item.dismissLockDialog();
			
			if (WEBLINK.getInstance().isConnected()) {
				item.enabled = true;
				
				// Offscreen handling and flag clearing run only while connected; the item is
				// removed from the stack and both maps either way.
				if (item.offscreen) {
					WLActivityUtils.onActivityDestroyed(activity);	
				}
	
				if (item.keepScreenOn) {
					item.keepScreenOn = false;
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} else {
				item.enabled = false;
			}
			activityStack.remove(item);
			itemsByActivity.remove(activity);
			itemsByDecorView.remove(activity.getWindow().getDecorView());
		} else {
			MCSLogger.logInfo(TAG, "onActivityDestroyed - no item");
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Any idle check still pending from the last resume is cancelled, so it only runs if no
		// pause follows within its delay.
		handler.removeCallbacks(idleCheck);
		
		MCSLogger.logInfo(TAG, "onActivityPaused: " + activity);
		
		ActivityItem item = itemsByActivity.get(activity);
		if (item != null) {
			item.resumed = false;
			
			WLWindowManager.getInstance().onActivityPaused(activity);

			if (WEBLINK.getInstance().isConnected() && 
				item.offscreen) {	
				item.wlResumed = false;
				WLActivityUtils.onActivityPaused(activity);
			} else {
				item.wlResumed = false;
			}
			
			item.stopInvalidateTimer();
		} else {
			MCSLogger.logInfo(TAG, "onActivityPaused - no item");
		}
		// Example: A resumed gives 1; starting B pauses A (0, onAppPaused) then resumes B (1,
		// onAppResumed), so WEBLINK sees a brief pause during transitions.
		if (resumedCount > 0) {
			if (--resumedCount == 0) {				
				WEBLINK.getInstance().onAppPaused();				
			}			
		}		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		
    	MCSLogger.logInfo(TAG, "onActivityResumed: " + activity);
		
		ActivityItem item = itemsByActivity.get(activity);
		if (item != null) {
			item.resumed = true;
			if (WEBLINK.getInstance().isConnected() && 
				item.offscreen) {
				item.wlResumed = true;
				WLActivityUtils.onActivityResumed(activity);
			} else {
				item.wlResumed = false;
			}	
			
			// Started on every resume of a tracked activity and stopped on its pause, so at most
			// one timer per item runs while this pairing holds.
			item.startInvalidateTimer();
		} else {
			MCSLogger.logInfo(TAG, "onActivityResumed - no item");
		}		

    	// Counted even for untracked activities, matching the decrement in onActivityPaused, which
    	// does not need an item either.
    	resumedCount++;

    	handler.removeCallbacks(idleCheck);
    	// Runs checkIdle 100 ms after the latest resume; a pause or a later resume within that
    	// time cancels or reschedules it.
    	handler.postDelayed(idleCheck, 100);
        WEBLINK.getInstance().onAppResumed();
	}

    /**
     * Nothing is saved; items are keyed by activity instance, not restored from state.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {        
    }    

	@Override
	public void onActivityStarted(Activity activity) {
		
		MCSLogger.logInfo(TAG, "onActivityStarted: " + activity);
		
		ActivityItem item = itemsByActivity.get(activity);
		if (item != null) {
			item.started = true;
			
			// WLWindowManager is notified through its onActivityResumed method when an activity
			// starts.
			WLWindowManager.getInstance().onActivityResumed(activity);

			if (WEBLINK.getInstance().isConnected() && 
				item.offscreen) {
				item.wlStarted = true;			
				WLActivityUtils.onActivityStarted(activity);
			} else {
				item.wlStarted = false;
			}				
		} else {
			MCSLogger.logInfo(TAG, "onActivityStarted - no item");
		}		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
		MCSLogger.logInfo(TAG, "onActivityStopped: " + activity);
		
		ActivityItem item = itemsByActivity.get(activity);
		if (item != null) {
			item.started = false;
			
			WLWindowManager.getInstance().onActivityStopped(activity);
			
			if (WEBLINK.getInstance().isConnected() && 
				item.offscreen) {
				item.wlStarted = false;		
				WLActivityUtils.onActivityStopped(activity);
			} else {
				item.wlStarted = false;
			}			
		} else {
			MCSLogger.logInfo(TAG, "onActivityStopped - no item");
		}

	}
	
	/**
	 * Runs on the handler's thread and asks the controller returned by WEBLINK.getController() to
	 * check for idleness.
	 */
	private Runnable idleCheck = new Runnable() {
		@Override
		public void run() {
			WEBLINK.getController().checkIdle();		
		}
	};
	
}
