package com.ralterel.sdk;

import android.app.Activity;

/**
 * Stand-in for the Ralterel SDK's advertisement consent manager (outside code; the ad service is
 * not rebuilt here): setConsent keeps the user's answer in the SdkProvider and in the SDK's
 * preferences file. No network.
 */
public class AdConsentManager {

    private final Activity mActivity;
    private final ActivityHelper mActivityHelper;
    private final SdkProvider mSdkProvider;

    public AdConsentManager(Activity activity, ActivityHelper activityHelper, SdkProvider sdkProvider) {
        mActivity = activity;
        mActivityHelper = activityHelper;
        mSdkProvider = sdkProvider;
    }

    public void setConsent(boolean consent, Activity activity) {
        mSdkProvider.setConsent(consent);
        activity.getSharedPreferences("ralterel_public_prefs", Activity.MODE_PRIVATE)
                .edit()
                .putBoolean("advertisement_consent_given", consent)
                .apply();
    }
}
