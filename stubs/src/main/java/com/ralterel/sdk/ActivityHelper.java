package com.ralterel.sdk;

import android.app.Activity;

/**
 * Stand-in for the Ralterel SDK's activity helper (outside code, not served by the registry):
 * only keeps the activity it is made with.
 */
public class ActivityHelper {

    private final Activity mActivity;

    public ActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
