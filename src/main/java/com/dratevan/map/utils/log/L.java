/*
 * Writes a debug message to Android's log under the given tag.
 */
package com.dratevan.map.utils.log;

import android.util.Log;

public class L {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
