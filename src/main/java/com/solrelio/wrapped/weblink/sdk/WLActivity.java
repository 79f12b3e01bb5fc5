package com.solrelio.wrapped.weblink.sdk;

import android.app.Activity;

/**
 * Deprecated base class for activities that WEBLINK manages in the off-screen mode.
 */
@Deprecated
public abstract class WLActivity extends Activity implements IWLOffscreenActivity {

}
