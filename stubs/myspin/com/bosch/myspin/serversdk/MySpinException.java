// Stand-in for the mySPIN server SDK's checked exception (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk;

public class MySpinException extends Exception {
    public MySpinException(String message) {
        super(message);
    }
}
