/*
 * Converts bytes to one-line Base64 text and back, turning the platform's unchecked decode failure
 * into Base64DecodeException for callers to handle.
 */
package util;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line, and back.
 */
public abstract class Base64Util {
    public static String encode(byte[] data) {
        return encode(data, false);
    }

    public static String encode(byte[] data, boolean urlSafe) {
        // NO_WRAP keeps out line breaks; urlSafe uses - and _ in place of + and /.
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    public static byte[] decode(String text) throws Base64DecodeException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodeException(e.getMessage());
        }
    }
}
