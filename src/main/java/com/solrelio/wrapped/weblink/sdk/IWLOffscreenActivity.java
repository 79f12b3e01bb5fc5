/*
 * Contract for activities that report an integer display id through getDisplayId.
 */
package com.solrelio.wrapped.weblink.sdk;

public interface IWLOffscreenActivity
{
    int getDisplayId();
}
