// Stand-in for the WebLink SDK's car display handle (not in the tree, served by no registry):
// the Android display on which the host shows the app.
package com.solrelio.wrapped.weblink.sdk;

import android.view.Display;

public class WLDisplay {
    private final Display display;

    public WLDisplay(Display display) {
        this.display = display;
    }

    public int getDisplayId() {
        return display.getDisplayId();
    }

    public Display getDisplay() {
        return display;
    }

    /** Text for logs: display id and name. */
    public String c() {
        return display.getDisplayId() + " " + display.getName();
    }
}
