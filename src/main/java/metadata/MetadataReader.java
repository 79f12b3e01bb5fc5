/*
 * Loads the application's meta-data bundle once, at construction, and answers each lookup from
 * that bundle.
 */
package metadata;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import hr.zalritro.arthur.common.AppClass;

/**
 * Reads the application's manifest meta-data. An absent entry reads as "", never null.
 */
public class MetadataReader {
    private final Bundle mData;

    public MetadataReader() {
        Bundle data = null;
        try {
            AppClass app = AppClass.getInstance();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            data = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A failed package lookup or a manifest without meta-data leaves Bundle.EMPTY here, so
        // getString never reads a null bundle.
        mData = data != null ? data : Bundle.EMPTY;
    }

    public String getString(String key) {
        // Any value type is turned into text, so an integer entry 5 comes back as "5".
        Object value = mData.get(key);
        return value != null ? value.toString() : "";
    }
}
