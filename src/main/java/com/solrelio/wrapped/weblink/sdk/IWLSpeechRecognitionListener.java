/*
 * Receives recognition results either as raw utterance text or as a SpeechIntent with a double
 * success rate.
 */
package com.solrelio.wrapped.weblink.sdk;

import com.solrelio.srmanager.grammar.SpeechIntent;

public interface IWLSpeechRecognitionListener 
{
	void onSpeechRecognized(String utterance);
	void onSpeechIntentRecognized(SpeechIntent intent,double successRate);
}
