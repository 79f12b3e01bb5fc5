// Stand-in for the mySPIN server SDK's phone call state listener (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk;

public interface PhoneCallStateListener {
    void onPhoneCallStateChanged(int callState);
}
