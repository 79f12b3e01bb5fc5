// Stand-in for the mySPIN server SDK's audio status (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk.audiomanagement;

public enum AudioStatus {
    Undefined, Open
}
