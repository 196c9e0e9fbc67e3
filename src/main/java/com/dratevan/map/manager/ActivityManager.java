package com.dratevan.map.manager;

import android.app.Activity;
import android.content.Intent;

import com.dratevan.map.DrateVanApplication;
import com.dratevan.map.utils.ActivityLifecycleAdapter;

/** Knows the app's activities: the application registers it for their callbacks. */
public class ActivityManager extends ActivityLifecycleAdapter {
    private static final ActivityManager sInstance = new ActivityManager();

    private int mStarted = 0;
    private Class<? extends Activity> mLastActivity;

    public static ActivityManager instance() {
        return sInstance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counts activities that have started and not yet stopped. The next activity starts before
        // the previous one stops, so switching screens never drops the count to 0.
        mStarted++;
        mLastActivity = activity.getClass();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted--;
    }

    public boolean anyVisible() {
        return mStarted > 0;
    }

    /** Brings the app's task back, with the activity that was last started on top. */
    public Intent createTaskIntent() {
        // mLastActivity stays null until some activity has started. NEW_TASK allows the intent to
        // be used from outside an activity.
        return new Intent(DrateVanApplication.getInstance(), mLastActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
