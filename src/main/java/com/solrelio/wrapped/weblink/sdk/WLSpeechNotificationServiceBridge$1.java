/*
 * Binder stub that passes the speech service's result and intent callbacks straight to the
 * listener field. listener must be assigned before the service calls back.
 */
package com.solrelio.wrapped.weblink.sdk;

import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.wlsrmanager.interfaces.IWLSpeechRecognitionListenerService;

/**
 * Forwards speech recognition callbacks from the service to the listener.
 */
class WLSpeechNotificationServiceBridge$1 extends IWLSpeechRecognitionListenerService.Stub {
    IWLSpeechRecognitionListener listener;

    @Override
    public void onResult(String sentence) {
        listener.onResult(sentence);
    }

    @Override
    public void onIntentRecognized(SpeechIntent intent, double confidence) {
        listener.onIntentRecognized(intent, confidence);
    }
}
