/*
 * Application kinds with no explicit values; WLAT_AutoDetect has ordinal zero.
 */
package com.solrelio.wrapped.weblink.sdk;

/**
 * WebLink application types.
 */
public enum EWLApplicationType 
{
    WLAT_AutoDetect,
    WLAT_WebApp,
    WLAT_NativeApp,
    WLAT_MirroredApp,
    WLAT_SdlApp,
    WLAT_MirroredCastSDKApp,
    WLAT_Unknown,
}
