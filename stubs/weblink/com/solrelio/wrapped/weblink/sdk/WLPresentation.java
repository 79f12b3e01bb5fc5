// Stand-in for the WebLink SDK's presentation dialog (not in the tree, served by no registry):
// an Android Presentation on the car display.
package com.solrelio.wrapped.weblink.sdk;

import android.app.Presentation;
import android.content.Context;

public class WLPresentation extends Presentation {
    public WLPresentation(Context context, WLDisplay display) {
        super(context, display.getDisplay());
    }
}
