/*
 * Declares an empty utility class with no members.
 */
package com.solrelio.wrapped.weblink.utils;

public class UIUtils {
}
