/*
 * Process-wide singleton client for a remote audio manager service reached through ServiceHandler.
 * init records the app package name and registers a listener. The listener sets the
 * IWLAudioManager proxy when the AUDIO_MANAGER service connects and clears it on disconnect, and
 * every service call here needs that proxy. startAudioStream opens a remote stream and returns a
 * WLAudioStream. requestAudioFocus and abandonAudioFocus act on that stream's remote interface,
 * and abandonAudioFocus closes it on the service.
 */
package com.solrelio.wlmediamanager;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wrapped.weblink.utils.IServiceHandlerNotification;
import com.solrelio.wrapped.weblink.utils.ServiceHandler;

import java.util.HashMap;
import java.util.Map;

public class WLAudioManager {

    /**
     * Guards init so the service listener is registered at most once.
     */
    private boolean initialized = false;
    /**
     * Sent with every service request to identify the caller; it stays empty until init runs.
     */
    private String packageName = "";
	/**
	 * Written from ServiceHandler callbacks and read by the methods below; null while the service
	 * is disconnected.
	 */
	private IWLAudioManager audioManager;
	private Map callbacks = new HashMap();

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final WLAudioManager instance = new WLAudioManager();

    private WLAudioManager() {
    }

    public static WLAudioManager getInstance() {
        return instance;
    }

    public IWLAudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Returns the service's session id when at least one stream exists; returns 0 if there is no
     * proxy, no stream, or the remote call fails.
     */
    public int getMuxOffset() {
        int muxOffset = 0;
        try {

            // Copies the field to a local so the null check and the remote calls use the same
            // reference, even if a disconnect callback clears the field meanwhile.
            IWLAudioManager audioManager = this.audioManager;
            if (audioManager != null && audioManager.getStreamCount() >= 1) {
                muxOffset = audioManager.getSessionId();
            }
        } catch (RemoteException e) {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, "WLAudioManager", "getMuxOffset() RemoteException", e);
        }
        return muxOffset;
    }

    /**
     * Synchronized together with the flag, so concurrent or repeated calls add only one listener;
     * later calls just log.
     */
    public synchronized void init(Context context) {
        if (!this.initialized) {
            this.packageName = context.getApplicationContext().getPackageName();
            this.initialized = true;

            ServiceHandler.getInstance().addListener(new IServiceHandlerNotification() {
                @Override
                public void onServiceConnected(IServiceHandlerNotification.EServiceInterface serviceInterface) {
                    if (serviceInterface == EServiceInterface.AUDIO_MANAGER) {
                        // If the binder is null, the proxy keeps its previous value.
                        final IBinder b = ServiceHandler.getInstance().getBinder(EServiceInterface.AUDIO_MANAGER);
                        if (b != null) {
                            audioManager = IWLAudioManager.Stub.asInterface(b);
                            MCSLogger.logInfo("WLAudioManager", "ServiceConnection to WLAudioManager connected!");
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(IServiceHandlerNotification.EServiceInterface serviceInterface) {
                    if (serviceInterface == EServiceInterface.AUDIO_MANAGER) {
                        MCSLogger.logInfo("WLAudioManager", "ServiceConnection to WLAudioManager disconnected!");
                        audioManager = null;
                    }
                }

                @Override
                public void onServiceUpdated(IServiceHandlerNotification.EServiceInterface serviceInterface) {
                    if (serviceInterface == EServiceInterface.SERVICE_PUBLIC) {
                        // nothing to do for the public service
                    }
                }
            });

        } else {
            MCSLogger.logInfo("WLAudioManager", "already initialized!");
        }
    }

	public boolean isConnected() {
		return audioManager != null;
	}

	public EAudioFocusState requestAudioFocus(WLAudioStream stream) {
		String packageName = this.packageName;
		// This default is returned when there is no proxy or the remote call fails, so callers see
		// a blocked focus.
		EAudioFocusState state = EAudioFocusState.AF_Blocked_Permission;
		if (stream == null) {
			throw new IllegalArgumentException(
					"requesting focus for null stream");
		}
		IWLAudioManager audioManager = this.audioManager;
		if (audioManager != null) {
			try {

				state = audioManager.requestFocus(packageName,
						stream.getAudioStream());

			} catch (RemoteException e) {
				MCSLogger.logInfo("WLAudioManager",
						"requestAudioFocus:" + e.getLocalizedMessage());
				MCSLogger.logException("WLAudioManager", e);
			}
		} else {
			MCSLogger.logInfo("WLAudioManager",
					"interface to WLAudioManager is null!");
		}
		return state;
	}

	public void abandonAudioFocus(WLAudioStream stream) {
		String packageName = this.packageName;
		if (stream == null) {
			throw new IllegalArgumentException(
					"requesting focus for null stream");
		}
		IWLAudioManager audioManager = this.audioManager;
		if (audioManager != null) {
			try {

				// Abandoning focus closes the stream on the service side.
				audioManager.closeStream(packageName, stream.getAudioStream());

			} catch (RemoteException e) {
				MCSLogger.logInfo("WLAudioManager",
						"abandonAudioFocus:" + e.getLocalizedMessage());
				MCSLogger.logException("WLAudioManager", e);
			}
		} else {
			MCSLogger.logInfo("WLAudioManager",
					"interface to WLAudioManager is null!");
		}
	}

	public WLAudioStream startAudioStream(int streamId, AudioFormat format,
			EAudioFocusState state,
			IWLAudioStreamNotification notificationService) {
		WLAudioStream audioStream = null;
		String packageName = this.packageName;
		// Every loss state and the blocked state are rejected before contacting the service; only
		// the remaining focus states can open a stream.
		switch (state) {
		case AF_Loss:
		case AF_Loss_MayDuck:
		case AF_Loss_Transient:
		case AF_Loss_TransientCanDuck:
		case AF_Blocked_Permission:
			throw new IllegalArgumentException(
					"Cannot request audio stream with loss focus.");
		default:
			break;
		}

		IWLAudioManager audioManager = this.audioManager;
		if (audioManager != null) {
			try {

				// The handle is created first so its notification bridge can be given to the
				// service, which calls back through it.
				audioStream = new WLAudioStream(notificationService);

				// The format is wrapped in WLAudioFormat so it can be parceled for the remote
				// call.
				IWLAudioStream iface = audioManager.openStream(packageName,
						streamId, new WLAudioFormat(format), state,
						audioStream.getNotificationBridge());

				if (iface != null) {
					MCSLogger
							.logInfo("WLAudioManager",
									"startAudioStream: created WLAudioStream");
					audioStream.setAudioStream(iface);
				} else {
					// A null interface from the service means no stream, so the caller gets null,
					// as it does when the proxy is missing or the call throws.
					audioStream = null;
				}

			} catch (RemoteException e) {
				audioStream = null;
				MCSLogger.logInfo("WLAudioManager",
						"startAudioStream:" + e.getLocalizedMessage());
				MCSLogger.logException("WLAudioManager", e);
			}
		} else {
			MCSLogger.logInfo("WLAudioManager",
					"interface to WLAudioManager is null!");
		}
		return audioStream;
	}

    /**
     * Binder stub that forwards channel config changes to the local observer; the observer field
     * must be set before any callback arrives.
     */
    static class ChannelConfigObserverStub extends com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver.Stub {
        IChannelConfigObserver observer;

        @Override
        public void onChannelConfigChanged(WLAudioChannelConfig config) {
            observer.onChannelConfigChanged(config);
        }
    }
}
