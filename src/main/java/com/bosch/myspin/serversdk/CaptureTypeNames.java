/*
 * Maps a capture type code to a label for log output: 1 and 2 have names, and any other value
 * yields the string "null".
 */
package com.bosch.myspin.serversdk;

public final class CaptureTypeNames {
    public static String typeName(final int captureType) {
        switch (captureType) {

            case 1:
                return "ACTIVITY";

            case 2:
                return "PRESENTATION";

            default:
                return "null";
        }
    }
}
