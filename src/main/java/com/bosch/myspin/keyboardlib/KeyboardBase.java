/*
 * Empty abstract type with no members, usable only as a supertype.
 */
package com.bosch.myspin.keyboardlib;

public abstract class KeyboardBase {
}
