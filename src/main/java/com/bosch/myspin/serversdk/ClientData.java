/*
 * Holds the display parameters received from the client in one Bundle. Most getters read a single
 * int key and fall back to 0 when the key is missing. setData replaces the whole content and then
 * normalizes it: a compression type of 0 becomes 4, and a missing row count is derived from the
 * physical height. clear empties the Bundle, and hasData reports whether any key is present.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Class which encapsulates the data received from the client,
 * in particular display parameters.
 */
public final class ClientData {

    @NonNull
    private final Bundle clientData;

    public ClientData() {
        clientData = new Bundle();
    }

    public final void clear() {
        clientData.clear();
    }

    /**
     * Returns the backing Bundle itself, so entries written through it skip the normalization done
     * in setData.
     */
    public final Bundle getBundle() {
        return clientData;
    }

    public final int getFocusControlCapability() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_FOCUS_CONTROL_CAPABILITY", 0);
    }

    public final int getPhysicalHeight() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_HEIGHT", 0);
    }

    public final int getPhysicalWidth() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_WIDTH", 0);
    }

    /**
     * -1 marks a missing row count. setData always stores one, so -1 is seen before setData, after
     * clear, when the key is not an int, or when it was set through getBundle.
     */
    public final int getRowCount() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_ROW_COUNT", -1);
    }

    public final int getScreenHeight() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT", 0);
    }

    public final int getScreenId() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_ID", 0);
    }

    public final int getScreenWidth() {
        return clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH", 0);
    }

    public final boolean hasData() {
        return !clientData.isEmpty();
    }

    public final void setData(@NonNull Bundle data) {
        // Clearing first keeps keys from an earlier client out of the new data.
        clientData.clear();
        clientData.putAll(data);
        if (clientData.containsKey("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE")) {
            int currentType = clientData.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");
            // A compression type of 0 is replaced by type 4
            if (currentType == 0) {
                currentType = 4;
            }
            clientData.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE", currentType);
        }
        if (!clientData.containsKey("com.bosch.myspin.clientdata.KEY_ROW_COUNT")) {
            // Derive a default row count from the physical height
            int physicalHeight = getPhysicalHeight();
            // 6 is the fallback when the physical height is 0 or missing. For example, a height of
            // 75 gives 5, 90 gives 6, 120 gives 7 and 200 gives 8.
            int rowCount = 6;
            if (physicalHeight > 0) {
                if (physicalHeight <= 75) {
                    rowCount = 5;
                } else if (physicalHeight <= 100) {
                    rowCount = 6;
                } else if (physicalHeight <= 125) {
                    rowCount = 7;
                } else {
                    rowCount = 8;
                }
            }
            clientData.putInt("com.bosch.myspin.clientdata.KEY_ROW_COUNT", rowCount);
        }
    }

    /**
     * Yields false when the key is absent or its value is not a boolean.
     */
    public final boolean isFlagSet(String key) {
        return clientData.getBoolean(key, false);
    }
}
