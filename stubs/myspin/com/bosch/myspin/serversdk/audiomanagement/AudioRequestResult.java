// Stand-in for the mySPIN server SDK's audio request result (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk.audiomanagement;

public enum AudioRequestResult {
    Undefined, NoError
}
