// Stand-in for the WebLink SDK's presentation dialog (not in the tree, served by no registry):
// a dialog on the car display, which getDisplay() hands back as the WLDisplay.
package com.solrelio.wrapped.weblink.sdk;

import android.app.Dialog;
import android.content.Context;

public class WLPresentation extends Dialog {
    private final WLDisplay display;

    public WLPresentation(Context context, WLDisplay display) {
        super(context.createDisplayContext(display.getDisplay()));
        this.display = display;
    }

    public WLDisplay getDisplay() {
        return display;
    }
}
