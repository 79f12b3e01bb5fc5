/*
 * Widget categories whose int values are sent to the host service when asking for UI restrictions.
 */
package com.solrelio.wrapped.weblink.sdk.driverdistraction;

public enum EWidgetType {
    WT_ANY(0),
    WT_VIDEO(1),
    WT_BUTTON(2),
    WT_EDIT(3);

    private final int value;

    private EWidgetType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
