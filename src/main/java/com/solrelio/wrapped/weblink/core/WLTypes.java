/*
 * Holds EPopupButton, the three popup button choices: positive, negative and neutral.
 */
package com.solrelio.wrapped.weblink.core;

public final class WLTypes {
    public static enum EPopupButton {
        Positive,
        Negative,
        Neutral
    }
}
