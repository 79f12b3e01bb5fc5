package hr.zalritro.arthur.common.plugins;

import android.content.Intent;
import android.os.Bundle;

/**
 * A device plugin, loaded by class name from Plugins.devicePluginNames. The first one that is
 * supported on this device is used.
 */
public interface IPluginDevice {
    boolean isSupported();

    boolean isAllowed(int interfaceType);

    /**
     * Null while an active device has not told its name yet.
     */
    String getName();

    boolean isActive();

    void onNewIntent(Intent intent);

    Bundle getExtras(Intent intent);
}
