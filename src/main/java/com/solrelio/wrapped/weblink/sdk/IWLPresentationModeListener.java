/*
 * Presentation-mode start and stop callbacks, each given the WLDisplay as its argument.
 */
package com.solrelio.wrapped.weblink.sdk;

public interface IWLPresentationModeListener extends IWLBaseModeListener
{
    void onPresentationModeStarted(WLDisplay display);
    void onPresentationModeStopped(WLDisplay display);
}
