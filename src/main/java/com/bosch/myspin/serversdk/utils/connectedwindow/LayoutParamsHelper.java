/*
 * Sets the display cutout mode on window layout params; ConnectedWindow calls it only on API 28 or
 * later, where that field exists.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.view.WindowManager;

public abstract class LayoutParamsHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
