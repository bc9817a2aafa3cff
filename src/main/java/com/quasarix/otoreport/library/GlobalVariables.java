/*
 * Holds state for the app-lock. The current activity sits in a static field, readable without an
 * Application reference. The lock flag lives on the Application instance and starts false in each
 * new process.
 */
package com.quasarix.otoreport.library;

import android.app.Activity;
import android.app.Application;

/**
 * The app's Application, named in the manifest. It keeps the activity that the app-lock dialogs
 * are built on, and whether the lock has been checked since the app started.
 */
public class GlobalVariables extends Application {
    private static Activity currentActivity;
    private boolean lockChecked = false;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * An instance method writes the static field, so one call is seen by every caller of
     * getCurrentActivity.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isLockChecked() {
        return lockChecked;
    }

    public void setLockChecked(boolean checked) {
        lockChecked = checked;
    }
}
