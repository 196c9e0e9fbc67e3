/*
 * Shows a short toast for a string resource through the application context.
 */
package com.dratevan.map.utils;

import com.dratevan.map.DrateVanApplication;

public class Toast {
    public static void showShort(int resId) {
        android.widget.Toast.makeText(DrateVanApplication.getInstance(), resId, android.widget.Toast.LENGTH_SHORT).show();
    }
}
