// Stand-in for the WebLink host's driver-distraction callback (host AIDL, not in the tree).
package com.solrelio.weblink.service.interfaces.driverdistraction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDriverDistractionNotification extends IInterface {
    void onDriverRestrictionLevelChanged(int restrictionLevel);

    abstract class Stub extends Binder implements IDriverDistractionNotification {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
