/*
 * Singleton that, while enabled, forwards input and browser commands to the views registered under
 * one target id. enable stores the id, registers the command handler and subscribes to command
 * type 18; disable unregisters the handler and clears the flag. dispatchEvent sends motion events
 * to dispatchMotionEvent and key events to dispatchKeyEvent2. Both the event paths and the
 * back-key command fetch the target's views from WLTreeViewObserver and treat the last entry as
 * the root.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrelio.wrapped.weblink.core.commandhandling.BrowserCommand;
import com.solrelio.wrapped.weblink.core.commandhandling.Command;
import com.solrelio.wrapped.weblink.utils.WLEventUtils;

import java.util.ArrayList;

/**
 * Presentation mode: while enabled, input events are forwarded to the views
 * of the target presentation.
 */
public class WLPresentationMode 
{
    private final WEBLINK.ICommandHandler commandHandler = new WEBLINK.ICommandHandler() 
    {
        private boolean handleBrowserCommand(BrowserCommand browserCommand) 
        {
            boolean processed = false;
            
            // Action 0 posts a back key down/up pair to the UI handler, and action 1 calls exit.
            // Because processed is never set to true, every action returns false.
            if(browserCommand.getAction() == 0) 
            {
                // Send a back key to the target view tree
                WEBLINK.getInstance().getUIHandler().post(new Runnable() 
                {
					@Override
					public void run() 
					{
					    ArrayList<View> treeViews = WLTreeViewObserver.getInstance().getTreeViews(getTargetId());
	                    if (!treeViews.isEmpty())
	                    {
	                        KeyEvent key_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	                        KeyEvent key_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
	                        View rootTreeView = treeViews.get(treeViews.size() - 1);
	                        
	                        // An Activity context gets the keys through Activity.dispatchKeyEvent
	                        // so the activity's own key handling sees them. Any other context gets
	                        // them on the root view directly.
	                        if (rootTreeView.getContext() instanceof Activity)
	                        {
	                            Activity activity = (Activity)rootTreeView.getContext();
	                            activity.dispatchKeyEvent(key_down);
	                            activity.dispatchKeyEvent(key_up);
	                        }
	                        else 
	                        {
	                            rootTreeView.dispatchKeyEvent(key_down);
	                            rootTreeView.dispatchKeyEvent(key_up);
	                        }
	                    }
					}
                });
                
                processed = false;
                
            }
            else if(browserCommand.getAction() == 1) 
            {
            	WEBLINK.getInstance().exit();
            }
            
            return processed;
        }

        @Override
        public boolean handleCommand(Command command) 
        {
            // While disabled, every command is reported as unhandled, even though the handler may
            // still be registered.
            if(!enabled)
            {
                return false;
            }
            
            if (command.getType() == 18) 
            {
                BrowserCommand browserCmd = new BrowserCommand(command.getData());
                return handleBrowserCommand(browserCmd);
            }

            return false;
        }
    };
    
	/**
	 * targetId stays -1 until enable is called. The dispatch paths then look up views under that
	 * id.
	 */
	private static WLPresentationMode sInstance = new WLPresentationMode();
	private int targetId = -1;
	private boolean enabled = false;
	
    public static WLPresentationMode getInstance() 
    {
        return sInstance;
    }
    
    private void dispatchKeyEvent2(final KeyEvent keyEvent)
    {
        final int keyCode = keyEvent.getKeyCode();
        
        // The Instrumentation key methods refuse to run on the main thread, so the D-pad key is
        // injected from a new thread. sendKeyDownUpSync sends both the down and the up event, so
        // only ACTION_DOWN triggers it and ACTION_UP is dropped.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 
        {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) 
            {
                // Inject the D-pad key from a separate thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        (new Instrumentation()).sendKeyDownUpSync(keyCode);
                    }        
                }).start();
            }
        }
        else 
        {

            ArrayList<View> treeViews = WLTreeViewObserver.getInstance().getTreeViews(getTargetId());
            if (!treeViews.isEmpty()) 
            {
                View target = null;
                // The loop scans from the last view back to the first and stops at the first
                // ViewGroup with a focused child. For example, with views [A, B, C], where C has
                // no focused child and B has one, B's focused child receives the key. If none is
                // found, the last view gets it.
                int index = treeViews.size() - 1;
                while (target == null && index >= 0)
                {
                    View rootTreeView = treeViews.get(index);
                    if (rootTreeView instanceof ViewGroup) 
                    {
                        target = ((ViewGroup) rootTreeView).getFocusedChild();
                    }
                    --index;
                }

                if (target != null) 
                {
                    target.dispatchKeyEvent(keyEvent);
                }
                else 
                {
                    treeViews.get(treeViews.size() - 1).dispatchKeyEvent(keyEvent);
                }
            }
        }
    }    

    private void dispatchMotionEvent(MotionEvent motionEvent) 
    {
        ArrayList<View> treeViews = WLTreeViewObserver.getInstance().getTreeViews(getTargetId());
        if (!treeViews.isEmpty()) 
        {
            int[] loc = new int[2];
            View rootTreeView = treeViews.get(treeViews.size() - 1);
            rootTreeView.getLocationOnScreen(loc);

            float scaleX = rootTreeView.getScaleX();
            float scaleY = rootTreeView.getScaleY();

            // The offset undoes the root's screen position in unscaled units, and the factors undo
            // its scale. For a root at (100, 50) with scale 2, the offset is (-50, -25) and the
            // factor is 0.5.
            MotionEvent newMotionEvent = WLEventUtils.transformMotionEvent(
                motionEvent,
                (int)(-loc[0]/scaleX),
                (int)(-loc[1]/scaleY),
                1/scaleX,
                1/scaleY);

            rootTreeView.dispatchTouchEvent(newMotionEvent);
            // Only the transformed copy is recycled here. The caller's event is left alone.
            newMotionEvent.recycle();
        }
    }

    public int getTargetId()
    {
        return targetId;
    }
    
    public void dispatchEvent(InputEvent inputEvent) 
    {
        if (enabled)
        {
        	if(inputEvent instanceof MotionEvent)
        	{
        		dispatchMotionEvent((MotionEvent)inputEvent);
        	}
        	else if(inputEvent instanceof KeyEvent)
        	{
        		dispatchKeyEvent2((KeyEvent)inputEvent);
        	}
        }
    }

    /**
     * A second enable is ignored until disable runs, so the target id cannot change while enabled.
     */
    public void enable(int htmlViewId) 
    {
        if (!enabled)
        {
            targetId = htmlViewId;
            WEBLINK.getInstance().registerCommandHandler(commandHandler);
            WEBLINK.getInstance().subscribeForCommand(18);
            enabled = true;
        }
    }

    public void disable() 
    {
        if (enabled) 
        {
        	WEBLINK.getInstance().unregisterCommandHandler(commandHandler);
            enabled = false;
        }
    }
}
