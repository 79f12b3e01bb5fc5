package com.solrelio.wrapped.mcs.protocoldetector;

/**
 * Gets one callback per detector, once four header bytes are collected.
 */
public interface IProtocolDetectedNotification {
	/**
	 * Called by the {@link ProtocolDetector} when the protocol is detected
	 * @param eProtocolType			- The detected protocol
	 */
	void onProtocolDetected(EDetectedProtocolType eProtocolType);
}
