/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.solrelio.wrapped.weblink.core.authentication;

public class EIdentityValueID {
}
