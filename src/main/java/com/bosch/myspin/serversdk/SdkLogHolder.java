/*
 * Declares a single private SDKMain log component constant and no methods.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

public final class SdkLogHolder {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;
}
