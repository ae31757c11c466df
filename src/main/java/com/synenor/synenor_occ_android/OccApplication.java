package com.synenor.synenor_occ_android;

import android.app.Application;

/**
 * The app's Application; keeps whether one of the app's screens is visible. Every screen calls
 * activityResumed in onResume and activityPaused in onPause.
 */
public class OccApplication extends Application {

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
