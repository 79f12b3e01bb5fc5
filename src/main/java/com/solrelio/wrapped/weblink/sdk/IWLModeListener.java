/*
 * Joins all four mode listeners, so an implementer must supply eight start and stop callbacks.
 */
package com.solrelio.wrapped.weblink.sdk;

public interface IWLModeListener extends IWLMirrorModeListener, 
                                         IWLOffscreenModeListener,
                                         IWLPresentationModeListener,
										 IWLCustomModeListener{}
