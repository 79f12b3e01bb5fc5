/*
 * Supplies string-array layouts for the main, alternate, shift and digit modes, along with a
 * locale and a string-to-string special-keys map.
 */
package com.bosch.myspin.keyboardlib;

import java.util.HashMap;
import java.util.Locale;

public interface KeyboardLayoutSource {
    String[] getStringArrayKeyboardLayoutMain();
    String[] getStringArrayKeyboardLayoutAlt();
    String[] getStringArrayKeyboardLayoutShift();
    String[] getStringArrayKeyboardLayoutDigits();
    Locale getLocale();
    HashMap<String, String> getSpecialKeysDictionary();
}
