// Stand-in for the WebLink host's UI restriction answer (host AIDL type, not in the tree).
package com.solrelio.weblink.service.interfaces.driverdistraction;

import java.util.HashMap;
import java.util.Map;

public class UIRestrictionsParcelable {
    private final int flags;
    private final Map<String, String> restrictions = new HashMap<>();

    public UIRestrictionsParcelable(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public Map<String, String> getRestrictions() {
        return restrictions;
    }
}
