/*
 * Writes info, warning and error lines to android.util.Log under a single tag, each line prefixed
 * with the device address in brackets.
 */
package cn.galvilio.icdevicemanager.common;

import android.util.Log;

/**
 * Logs through android.util.Log, each line tagged with the device's address.
 */
public class ICLoggerHandler {

    private static final String TAG = "ICDeviceManager";

    public static void logInfo(String mac, String format, Object... args) {
        Log.i(TAG, line(mac, format, args));
    }

    public static void logWarn(String mac, String format, Object... args) {
        Log.w(TAG, line(mac, format, args));
    }

    public static void logError(String mac, String format, Object... args) {
        Log.e(TAG, line(mac, format, args));
    }

    private static String line(String mac, String format, Object... args) {
        // With no arguments the format string is used as it is, so a message containing a percent
        // sign never goes through String.format.
        return "[" + mac + "] " + (args.length == 0 ? format : String.format(format, args));
    }
}
