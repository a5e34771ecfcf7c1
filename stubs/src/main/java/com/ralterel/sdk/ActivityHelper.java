package com.ralterel.sdk;

import android.app.Activity;

/**
 * Stand-in for the Ralterel SDK's activity helper (outside code, not served by the registry).
 */
public class ActivityHelper {

    public ActivityHelper(Activity activity) {
    }
}
