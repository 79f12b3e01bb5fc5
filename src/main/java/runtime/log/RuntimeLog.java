/*
 * Wraps android.util.Log so each message is logged under a tag prefixed with "TRuntime.". Each
 * method checks Log.isLoggable for its level before formatting, so a disabled level skips
 * String.format. On API levels below 26 the prefixed tag is cut to 23 characters.
 */
package runtime.log;

import android.os.Build;
import android.util.Log;

public abstract class RuntimeLog {

    private static String buildTag(String tag) {
        // Before API 26 log tags are limited to 23 characters
        if (Build.VERSION.SDK_INT < 26) {
            return tagWithPrefix("TRuntime.", tag);
        }

        // From API 26 on, the prefixed tag is kept at full length.
        return "TRuntime." + tag;
    }

    public static void debug(String tag, String format, Object value) {
        tag = buildTag(tag);
        if (!Log.isLoggable(tag, Log.DEBUG)) return;
        String message = String.format(format, value);
        Log.d(tag, message);
    }

    /**
     * Takes varargs so that several placeholders can be filled; debug passes its single value as
     * the only format argument.
     */
    public static void debugArgs(String tag, String format, Object... args) {
        tag = buildTag(tag);
        if (!Log.isLoggable(tag, Log.DEBUG)) return;
        String message = String.format(format, args);
        Log.d(tag, message);
    }

    /**
     * No formatting is done; the throwable goes to Log.e, which logs its stack trace.
     */
    public static void error(String tag, String message, Throwable error) {
        tag = buildTag(tag);
        if (!Log.isLoggable(tag, Log.ERROR)) return;
        Log.e(tag, message, error);
    }

    public static void info(String tag, String format, Object value) {
        tag = buildTag(tag);
        if (!Log.isLoggable(tag, Log.INFO)) return;
        String message = String.format(format, value);
        Log.i(tag, message);
    }

    public static void warn(String tag, String format, Object value) {
        tag = buildTag(tag);
        if (!Log.isLoggable(tag, Log.WARN)) return;
        String message = String.format(format, value);
        Log.w(tag, message);
    }

    private static String tagWithPrefix(String prefix, String tag) {
        int MAX_TAG_LENGTH = 23;
        tag = prefix + tag;
        // For example, "ConnectionManager" becomes "TRuntime.ConnectionManager" (26 characters)
        // and is cut to "TRuntime.ConnectionMana".
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
