package com.solrelio.wrapped.weblink.core.clientactions;

public enum  ERequestAction {
    /// Launch client application
    RA_LaunchClientApp(1),

    /**
     * Setting bit 0x1000 gives the query form of an action, e.g. 1 | 0x1000 = 0x1001 (4097).
     */
    RA_CanLaunchClientApp(1 | 0x1000),

    /// Launch phone application
    RA_LaunchPhoneApp(2),

    RA_CanLaunchPhoneApp(2 | 0x1000),

    /// Change client application state
    RA_ChangeWebLinkState(3),

    /// Can Change client application state
    RA_CanChangeWebLinkState(3 | 0x1000);

    private int code;

    ERequestAction(int code) {
        this.code = code;
    }
}
