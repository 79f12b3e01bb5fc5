/*
 * Declares an empty public class with no members.
 */
package com.solrelio.weblinkserver;

public class WLPWebView
{
}
