package com.solrelio.wrapped.weblink.sdk;

/**
 * Declares no members, so it adds no behaviour.
 */
class WLSpeechNotificationServiceBridge 
{
}
