// Stand-in for the mySPIN server SDK's focus control listener (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk.focuscontrol;

public interface MySpinFocusControlListener {
    void onFocusControlEvent(MySpinFocusControlEvent event);
}
