/*
 * Offscreen-mode start and stop callbacks, each given the WLDisplay as its argument.
 */
package com.solrelio.wrapped.weblink.sdk;

public interface IWLOffscreenModeListener extends IWLBaseModeListener
{
    void onOffscreenModeStarted(WLDisplay display);
    void onOffscreenModeStopped(WLDisplay display);
}
