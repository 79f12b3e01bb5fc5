// Stand-in for the Pioneer kit's certificate holder (vendor SDK, not served): the app's
// manufacturer, package and key as the vendor issued them.
package jp.selvedex.mbg.pioneerkit;

public class ExtCertifiedInfo {
    final String manufacturer, packageName, key;

    public ExtCertifiedInfo(String manufacturer, String packageName, String key) {
        this.manufacturer = manufacturer;
        this.packageName = packageName;
        this.key = key;
    }
}
