/*
 * Deprecated mirror-mode callbacks, each given the WLDisplay as its argument.
 */
package com.solrelio.wrapped.weblink.sdk;

@Deprecated
public interface IWLMirrorModeListener extends IWLBaseModeListener
{
    void onMirrorModeStarted(WLDisplay display);
    void onMirrorModeStopped(WLDisplay display);
}
