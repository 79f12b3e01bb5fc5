/*
 * Collects the first four bytes arriving from a lower data layer, checks them with
 * MTPLayer.isMTPHeader, and reports MTP or unknown once through the detection callback. Data
 * events that arrive before those four bytes are complete are consumed here. The first read call
 * replays the collected header bytes, so upper layers still receive the whole stream. Later reads,
 * and all writes and connection calls, pass straight to the lower layer.
 */
package com.solrelio.wrapped.mcs.protocoldetector;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSDataLayerNotification;
import com.solrelio.wrapped.mcs.common.MCSDataLayerBase;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.mtp.MTPLayer;

public class ProtocolDetector extends MCSDataLayerBase implements IMCSDataLayerNotification {

	/**
	 * The lower layer
	 */
	private IMCSDataLayer lowerLayer;
	private IProtocolDetectedNotification notification;
	
	private EDetectedProtocolType detectedProtocol;
	private int headerLength;
	private byte[] header = new byte[4];
	private boolean headerSent;
	
	/**
	 * Registering here routes the lower layer's data and connection events into this detector.
	 */
	public ProtocolDetector(IMCSDataLayer lowerLayer, IProtocolDetectedNotification notification) {
		this.lowerLayer = lowerLayer;
		this.notification = notification;
		lowerLayer.registerNotification(this);
	}

	@Override
	public synchronized int read(byte[] buffer, int maxSize) {
		int nRead = 0;
		// headerSent starts false, so only the first call returns the header bytes gathered so far
		// (up to four); every later call reads from the lower layer.
		if (!headerSent)
		{
			System.arraycopy(header, 0, buffer, 0, headerLength);
			nRead = headerLength;
			headerSent = true;
		}
		else
		{
			nRead = lowerLayer.read(buffer, maxSize);
		}
		return nRead;
	}

	@Override
	public void connect() {
		lowerLayer.connect();
	}

	@Override
	public void closeConnection() {
		lowerLayer.closeConnection();
	}

	@Override
	public boolean isConnected() {
		return lowerLayer.isConnected();
	}

	@Override
	public void onConnectionEstablished(IMCSDataLayer layer) {
		notifyConnectionEstablished();
	}

	@Override
	public synchronized void onDataReceived(IMCSDataLayer layer) {
		if (layer == lowerLayer)
		{
			if (headerLength < 4)
			{
				byte buffer[] = new byte[4];
				int nRead;		
				// Asks only for the missing header bytes, e.g. with 1 byte held it requests 3, so
				// no payload past the header is consumed here.
				while((nRead = lowerLayer.read(buffer, 4 - headerLength)) > 0)	
				{
					if (headerLength >= 4)
					{
						// should never get here
						break;
					}
					MCSLogger.logInfo("ProtocolDetector", "onDataReceived: header bytes " + nRead);				
					System.arraycopy(buffer, 0, header, headerLength, nRead);
					headerLength += nRead;
					if (headerLength == 4)
					{
						if (MTPLayer.isMTPHeader(header, headerLength))
						{
							detectedProtocol = EDetectedProtocolType.EDPT_MTP;
						}
						else
						{
							detectedProtocol = EDetectedProtocolType.EDPT_Unknown;
						}

						// we have reached the minimum required number of bytes. call the notification
						if (notification != null)
						{
							notification.onProtocolDetected(detectedProtocol);
						}
						else
						{
							MCSLogger.logInfo("ProtocolDetector", "onDataReceived: no notification!");				
						}
						// Returning skips notifyDataReceived for the event that completed the
						// header; if the lower layer runs dry first, the event is still forwarded.
						return;
					}
				}
			}
			notifyDataReceived();
		}
	}

	@Override
	protected void writeImpl(byte[] buffer, int bytes) {
		lowerLayer.write(buffer, bytes);
	}

}
