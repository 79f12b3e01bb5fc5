// Stand-in for the WebLink host's driver-distraction service contract (host AIDL, not in the tree).
// In-process only: asInterface hands back the Stub that a test binds as the host's service.
package com.solrelio.weblink.service.interfaces.driverdistraction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDriverDistractionManager_Private extends IInterface {
    String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionManager_Private";

    void registerNotification(IDriverDistractionNotification notification) throws RemoteException;

    UIRestrictionsParcelable getUIRestrictions(String packageName, int widgetType, String appId) throws RemoteException;

    abstract class Stub extends Binder implements IDriverDistractionManager_Private {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDriverDistractionManager_Private asInterface(IBinder binder) {
            return binder == null ? null : (IDriverDistractionManager_Private) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
