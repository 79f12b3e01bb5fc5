// Stand-in for the Pioneer kit's listener of the unit's events (vendor SDK, not served).
package jp.selvedex.mbg.pioneerkit;

public interface IExtRequiredListener {
    void onCertifiedResult(boolean isSuccess);

    ExtCertifiedInfo onRequireCertification();

    void onStartAdvancedAppMode(ExtDeviceSpecInfo data);

    void onStopAdvancedAppMode();

    void onReceiveDriveStopping(boolean isDriveStopping);

    void onReceiveParkingInfo(boolean isParkingOn);

    void onReceiveParkingSwitch(boolean isParkingSwitchOn);
}
