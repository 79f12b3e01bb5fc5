package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Refers to the log component of the server SDK when the class is loaded.
 */
public abstract class SdkLoggerHolder {

    static {
        // Touching the enum constant initializes Logger.LogComponent as soon as this class loads.
        Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;
    }
}
