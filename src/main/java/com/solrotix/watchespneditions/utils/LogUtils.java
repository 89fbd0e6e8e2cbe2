/*
 * Passes messages to Log.d and Log.e under tags made from class simple names, so same-named
 * classes in different packages share a tag.
 */
package com.solrotix.watchespneditions.utils;

import android.util.Log;

/**
 * Log helpers over android.util.Log, tagged by class name.
 */
public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
