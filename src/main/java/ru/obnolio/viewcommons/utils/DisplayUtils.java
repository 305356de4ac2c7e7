package ru.obnolio.viewcommons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ru.obnolio.viewcommons.listeners.LockOrientationListener;

public class DisplayUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Locks the activity in its current orientation
     */
    public static void lockOrientation(Activity activity) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Lets the activity rotate again; an activity with its own lock rules unlocks itself
     */
    public static void unlockOrientation(Activity activity) {
        if (activity instanceof LockOrientationListener) {
            ((LockOrientationListener) activity).unlockOrientation();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
