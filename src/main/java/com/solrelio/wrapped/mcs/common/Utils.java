/*
 * Holds one shared table of the sixteen uppercase hexadecimal digit characters.
 */
package com.solrelio.wrapped.mcs.common;

public class Utils {

    final protected static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

}
