/*
 * Client-side handle for one remote audio stream opened by WLAudioManager.startAudioStream. Its
 * package-private constructor and setter let the manager create the handle, pass its notification
 * bridge to the service, and then attach the returned IWLAudioStream. The bridge turns service
 * callbacks into IWLAudioStreamNotification calls that carry this handle. Each public operation
 * needs the attached interface and reports both a missing interface and a RemoteException as
 * IllegalStateException. closeStream goes back through WLAudioManager.
 */
package com.solrelio.wlmediamanager;

import android.os.RemoteException;

import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;

public class WLAudioStream {

	/**
	 * Created with the handle and passed to the service at open time, so callbacks can reach this
	 * object.
	 */
	private final WLAudioStreamNotificationBridge notificationBridge;
    /**
     * Null until WLAudioManager attaches the interface returned by openStream.
     */
    private IWLAudioStream audioStream;

    WLAudioStream(IWLAudioStreamNotification notificationService) {
        this.notificationBridge = new WLAudioStreamNotificationBridge(notificationService);
    }

	WLAudioStreamNotificationBridge getNotificationBridge() {
		return notificationBridge;
	}

    IWLAudioStream getAudioStream() {
        return audioStream;
    }

    void setAudioStream(IWLAudioStream audioStream)  {
        this.audioStream = audioStream;
    }

	/**
	 * Inner class, so callbacks can pass the enclosing WLAudioStream instead of the raw remote
	 * interface.
	 */
	class WLAudioStreamNotificationBridge extends
			IWLAudioStreamNotificationService.Stub {

		private final IWLAudioStreamNotification notification;

		WLAudioStreamNotificationBridge(IWLAudioStreamNotification notification) {
			this.notification = notification;
		}

		@Override
		public void onStreamOpened(int sessionId,
				WLAudioFormat audioFormat, IWLAudioStream stream) {
			// With no listener supplied, callbacks are dropped.
			if (this.notification != null) {
				this.notification.onAudioStreamStarted(sessionId, audioFormat,
						WLAudioStream.this);
			}
		}

		@Override
		public void onFocusChanged(IWLAudioStream stream, EAudioFocusState focus) {
			if (this.notification != null) {
				this.notification.onAudioFocusChanged(WLAudioStream.this, focus);
			}
		}

		@Override
		public void onStreamEvent(int streamId, IWLAudioStream stream,
				int event) {
			// Every stream event is reported as a stream close, carrying the service's event code.
			if (this.notification != null) {
				this.notification.onAudioStreamClosed(streamId,
						WLAudioStream.this, event);
			}
		}
	}

	/**
	 * Shorthand that writes from the start of the array.
	 */
	public void writeData(byte[] data, int size) {
		writeData(data, 0, size);
	}

	public long getPlaybackPositionUs() {
		if(this.audioStream == null) {
			MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state: no stream");
		}
		try {
			long timeUs = this.audioStream.getPlaybackPosition();
			// A negative position from the service is treated as a broken stream, not returned.
			if(timeUs < 0 ) {
				throw new IllegalStateException("WLAudioStream in an illegal state:");
			}
			return timeUs;
		}
		catch(RemoteException e) {
			MCSLogger.logError("WLAudioStream", "getPlaybackPositionUs():", e);
			throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
		}
	}

	public void writeData(byte[] data, int offset, int size) {
	    if(this.audioStream == null) {
            MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
            throw new IllegalStateException("WLAudioStream in an illegal state.");
        }
		try {
            this.audioStream.writeSamples(data, offset, size);
		}
		catch(RemoteException e) {
            MCSLogger.logError("WLAudioStream", "writeData():", e);
            throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
		}
		catch (java.lang.IllegalStateException e1) {
        	throw e1;
		}
	}
	
	/**
	 * Like writeData, but passes a presentation time in microseconds and uses the service's
	 * frame-writing call.
	 */
	public void writeTimedData(byte[] data, int offset, int size, long timeUs) {
	    if(this.audioStream == null) {
            MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
            throw new IllegalStateException("WLAudioStream in an illegal state.");
        }
		try {
            this.audioStream.writeFrames(data, offset, size, timeUs);
		}
		catch(RemoteException e) {
            MCSLogger.logError("WLAudioStream", "writeData():", e);
            throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
		}
		catch (java.lang.IllegalStateException e1) {
        	throw e1;
		}
	}

	public void pauseStream(boolean pause) {
		if(this.audioStream == null) {
			MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");
		}
		try {
			// Pausing is done by muting the remote stream, and unpausing by unmuting it.
			this.audioStream.setMuted(pause);
		}
		catch(RemoteException e) {
			MCSLogger.logError("WLAudioStream", "pauseStream():", e);
			throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
		}
	}

	public void closeStream() {

		if(this.audioStream == null) {
			MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");
		}
		// Closing goes through the manager's abandonAudioFocus, which closes the stream on the
		// service and also needs the manager's proxy to be connected.
		WLAudioManager.getInstance().abandonAudioFocus(this);
	}

	public void flush()
	{
		if(this.audioStream == null) {
			MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");
		}
		try {
			this.audioStream.flush();
		}
		catch(RemoteException e) {
			MCSLogger.logError("WLAudioStream", "flush():", e);
			throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
		}
	}

	public AudioFormat getAudioFormat() {
		if(this.audioStream == null) {
			MCSLogger.logInfo("WLAudioStream", "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");
		}

		AudioFormat format;
		try {
			// Asks the service for the format each time instead of keeping the one passed at open
			// time.
			format = this.audioStream.getFormat();
		} catch (RemoteException e) {
			MCSLogger.logError("WLAudioStream", "getAudioFormat():", e);
			throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
		}

		return format;
	}
}
