/*
 * Callbacks for custom mode; unlike the sibling listeners, neither method receives a WLDisplay.
 */
package com.solrelio.wrapped.weblink.sdk;

public interface IWLCustomModeListener extends IWLBaseModeListener
{
    void onCustomModeStarted();
    void onCustomModeStopped();
}
