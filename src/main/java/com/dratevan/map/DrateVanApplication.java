/*
 * Sets up process-wide state when the app starts: the static instance other code reads as its
 * Context, the activity tracker, and the notification channel for update downloads.
 */
package com.dratevan.map;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.dratevan.map.manager.ActivityManager;

public class DrateVanApplication extends Application {
    private static DrateVanApplication sInstance;

    public static DrateVanApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because getInstance returns null until onCreate has run.
        sInstance = this;
        registerActivityLifecycleCallbacks(ActivityManager.instance());

        // Notification channels exist only from API 26 on, so older systems skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("app_update",
                    getString(R.string.app_update_notification_title), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
