// Stand-in for the Pioneer kit's location listener (vendor SDK, not served).
package jp.selvedex.mbg.pioneerkit;

public interface IExtLocationListener {
    void onReceiveLocation(ExtLocation location);
}
