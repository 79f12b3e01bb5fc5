// Stand-in for the mySPIN server SDK's vehicle data record (vendor SDK, served by no registry):
// the value that the head unit sent for one key, under "value".
package com.bosch.myspin.serversdk.vehicledata;

import java.util.HashMap;
import java.util.Map;

public class MySpinVehicleData {
    private final Map<String, Object> values = new HashMap<>();

    public MySpinVehicleData(long key, Object value) {
        values.put("key", key);
        values.put("value", value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
