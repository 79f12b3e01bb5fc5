// Stand-in for the mySPIN server SDK's audio type (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk.audiomanagement;

public enum AudioType {
    CriticalAnnouncement
}
