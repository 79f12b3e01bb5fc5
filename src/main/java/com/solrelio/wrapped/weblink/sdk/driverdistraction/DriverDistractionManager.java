/*
 * Wraps the host's driver-distraction service for the app, querying UI restrictions for a widget
 * type and app and relaying restriction-level changes to app listeners. register() adds a
 * ServiceHandler listener once. When the DRIVER_DISTRACTION interface becomes ready, the binder is
 * turned into the service proxy and each stored notification stub is registered with it.
 * registerNotification wraps each listener in a binder stub kept in a map keyed by the listener's
 * toString(), so stubs survive reconnects, and a stub forwards only while it is still the map's
 * entry for its key. Until the service is bound, getUIRestrictions returns empty restrictions and
 * new listeners are only stored.
 */
package com.solrelio.wrapped.weblink.sdk.driverdistraction;

import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.utils.IServiceHandlerNotification;
import com.solrelio.wrapped.weblink.utils.ServiceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DriverDistractionManager {

    private static final DriverDistractionManager instance = new DriverDistractionManager();

    /**
     * Keyed by listener.toString(); two listeners with the same string share one slot, and the
     * later one replaces the earlier.
     */
    private final Map notificationsByKey = new HashMap();
    private boolean registered = false;
    private IDriverDistractionManager_Private notificationService;
    /**
     * onServiceConnected delegates to onWLServiceReady, so either callback rebinds the proxy; a
     * disconnect leaves notificationService in place.
     */
    private final IServiceHandlerNotification serviceListener = new IServiceHandlerNotification() {
        @Override
        public void onServiceConnected(IServiceHandlerNotification.EServiceInterface eServiceInterface) {
            onWLServiceReady(eServiceInterface);
        }

        @Override
        public void onServiceDisconnected(IServiceHandlerNotification.EServiceInterface eServiceInterface) {
        }

        @Override
        public void onWLServiceReady(IServiceHandlerNotification.EServiceInterface eServiceInterface) {
            if(eServiceInterface == IServiceHandlerNotification.EServiceInterface.DRIVER_DISTRACTION) {
                // Other interfaces reported by ServiceHandler are ignored, and a null binder
                // leaves any previous proxy in place.
                final IBinder binder = ServiceHandler.getInstance().getBinder(IServiceHandlerNotification.EServiceInterface.DRIVER_DISTRACTION);
                if (binder != null)
                {
                    DriverDistractionManager.this.notificationService = IDriverDistractionManager_Private.Stub.asInterface(binder);

                    // Re-register the notifications kept so far with the new service connection
                    try {
                        Iterator iter = notificationsByKey.entrySet().iterator();
                        while(iter.hasNext()) {
                            Map.Entry e = (Map.Entry)iter.next();
                            DriverDistractionManager.this.notificationService.registerNotification((IDriverDistractionNotification)e.getValue());
                        }
                    } catch(Exception ex) {
                        // An exception ends the loop, so entries after the failing one stay
                        // unregistered until the next ready callback.
                        MCSLogger.log(MCSLogger.ERROR, "DriverDistractionManager", "onWLServiceReady: Encountered a problem!");
                        MCSLogger.logException("DriverDistractionManager", ex);
                    }

                }
            }

        }
    };

    private DriverDistractionManager() {
    }

    public static DriverDistractionManager getInstance() {
        return instance;
    }

    /**
     * Starts from flags 0 and no restrictions, which is what the caller gets when the service is
     * unbound, returns null, or throws before anything is copied; a failure midway returns
     * whatever was copied so far.
     */
    public UIRestrictions getUIRestrictions(EWidgetType widgetType, String appId) {
        UIRestrictions ret = new UIRestrictions();
        ret.setFlags(0);

        try {
            if (DriverDistractionManager.this.notificationService != null) {
                UIRestrictionsParcelable parcelable = DriverDistractionManager.this.notificationService
                        .getUIRestrictions("", widgetType.getValue(), appId);
                if (parcelable != null) {
                    ret.setFlags(parcelable.getFlags());

                    Map m = parcelable.getRestrictions();
                    Iterator iter = m.keySet().iterator();

                    while(iter.hasNext()) {
                        String key = (String)iter.next();
                        // addRestriction takes the value first and the key second; each key of the
                        // reply's map is expected to map to a String.
                        ret.addRestriction((String)m.get(key), key);
                    }
                }
            }
        } catch (Exception ex) {
            MCSLogger.printStackTrace(ex);
        }

        return ret;
    }

    public void register() {
        if(!this.registered) {
            ServiceHandler.getInstance().addListener(this.serviceListener);
        }

        this.registered = true;
    }

    public void registerNotification(final IWLDriverDistractionNotification listener) {
        if(listener != null) {
            // Registering the same listener twice stores a new stub under the same key, and the
            // first stub, still held by the host, stops forwarding because the identity check
            // fails.
            final String key = listener.toString();
            IDriverDistractionNotification.Stub notification = new IDriverDistractionNotification.Stub() {
                @Override
                public void onDriverRestrictionLevelChanged(int restrictionLevel) {
                    // Levels with no matching constant arrive as DRL_NONE. A replaced or
                    // unregistered notification, which the host still holds, forwards nothing.
                    if(notificationsByKey.get(key) == this) {
                        listener.onRestrictionLevelChanged(EDriverRestrictionLevel.fromValue(restrictionLevel));
                    }
                }
            };
            // Stored first, so a listener added before the service binds is registered on
            // onWLServiceReady.
            this.notificationsByKey.put(key, notification);
            if(DriverDistractionManager.this.notificationService != null) {
                try {
                    DriverDistractionManager.this.notificationService.registerNotification(notification);
                } catch (RemoteException ex) {
                    MCSLogger.log(MCSLogger.ERROR, "DriverDistractionManager", "registerNotification: Failed to register with exception!");
                    MCSLogger.printStackTrace(ex);
                }
            }
        }

    }

    public void unregisterNotification(IWLDriverDistractionNotification listener) {
        if(listener != null) {
            // The listener must give the same toString() as at registration, or nothing is
            // removed.
            String key = listener.toString();
            // Drops the stored entry: it is not registered again on the next reconnect, and the
            // host's copy forwards nothing more.
            this.notificationsByKey.remove(key);
        }

    }
}
