// Stand-in for the Pioneer kit's unit description (vendor SDK, not served): 0 means the unit
// has no location device of its own.
package jp.selvedex.mbg.pioneerkit;

public class ExtDeviceSpecInfo {
    private final int locationDevice;

    public ExtDeviceSpecInfo(int locationDevice) {
        this.locationDevice = locationDevice;
    }

    public int getLocationDevice() {
        return locationDevice;
    }
}
