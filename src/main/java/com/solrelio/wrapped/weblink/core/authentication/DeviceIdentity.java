/*
 * Holds a device's identifying strings, which default to empty, plus a raw key-value map and the
 * version string taken from WLVersionInfo.version. toString renders every field except that map.
 */
package com.solrelio.wrapped.weblink.core.authentication;

import com.solrelio.wrapped.weblink.core.WLVersionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * DeviceIdentity captures the identifying values of a device.
 */
public class DeviceIdentity {
    private String m_systemId  = "";
    private String m_displayNameEn = "";
    private String m_displayNameMultiLanguage = "";
    private String m_manufacturer = "";
    private String m_model = "";
    /**
     * Unlike the other strings this starts as null, so toString prints it as the text null until
     * it is set.
     */
    private String m_countryCodes = null;
    private String m_serialNumber = "";
    private String m_os = "";
    private String m_osVerison = "";
    private String m_application = "";
    private String m_applicationVendor = "";
    private String m_appVersion = "";
    private Map m_values = new HashMap();
    /**
     * Read once per instance when the object is created, so a later reassignment of
     * WLVersionInfo.version leaves existing objects unchanged.
     */
    private String m_wlVersion = WLVersionInfo.version;


    @Override
    public String toString() {
        return "DeviceIdentity{" +
                "m_systemId='" + m_systemId + '\'' +
                ", m_displayNameEn='" + m_displayNameEn + '\'' +
                ", m_displayNameMultiLanguage='" + m_displayNameMultiLanguage + '\'' +
                ", m_manufacturer='" + m_manufacturer + '\'' +
                ", m_model='" + m_model + '\'' +
                ", m_countryCodes='" + m_countryCodes + '\'' +
                ", m_serialNumber='" + m_serialNumber + '\'' +
                ", m_os='" + m_os + '\'' +
                ", m_osVerison='" + m_osVerison + '\'' +
                ", m_application='" + m_application + '\'' +
                ", m_applicationVendor='" + m_applicationVendor + '\'' +
                ", m_appVersion='" + m_appVersion + '\'' +
                ", m_wlVersion='" + m_wlVersion + '\'' +
                '}';
    }
}
