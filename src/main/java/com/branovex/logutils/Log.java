package com.branovex.logutils;

/**
 * The SDK's logging, handed on to android.util.Log.
 */
public final class Log {

    private Log() {

    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
