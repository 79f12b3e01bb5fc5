/*
 * Contract for objects that report an app name and whether that app is enabled.
 */
package com.solrelio.wrapped.weblink.sdk.internal;

public interface IWLInternalHomeApp{
	String getAppName();
	boolean isAppEnabled();
}
