/*
 * Wi-Fi Direct failure reasons whose int codes do not follow declaration order; FR_Busy is 2.
 */
package com.solrelio.wrapped.weblink.sdk;

public enum EWiFiDirectFailReason
{
    FR_Busy(2),
    FR_GenericError(0),
    FR_P2PNoSupported(1),
    FR_Canceled(-1),;

    private final int value;

    private EWiFiDirectFailReason(int value) 
    {
        this.value = value;
    }

}
