/*
 * Lock-screen hook: a yes/no decision plus a factory that builds the View from an activity and a
 * resource id.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;
import android.view.View;

public interface IWLLockScreenHandler 
{
    boolean shouldShowLockScreen();
    
    View createLockScreenView(Activity activity, int resId);
}
