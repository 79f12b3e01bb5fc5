// Stand-in for the mySPIN server SDK's focus control event (vendor SDK, served by no registry):
// a key of the head unit's rotary or push controls and its action.
package com.bosch.myspin.serversdk.focuscontrol;

public class MySpinFocusControlEvent {
    private final int action;
    private final int keyCode;

    public MySpinFocusControlEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
