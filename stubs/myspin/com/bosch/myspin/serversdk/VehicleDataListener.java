// Stand-in for the mySPIN server SDK's vehicle data listener (vendor SDK, served by no registry).
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;

public interface VehicleDataListener {
    void onVehicleDataUpdate(long key, MySpinVehicleData vehicleData);
}
