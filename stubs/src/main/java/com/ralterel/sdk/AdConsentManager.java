package com.ralterel.sdk;

import android.app.Activity;

/**
 * Stand-in for the Ralterel SDK's advertisement consent manager (outside code; the ad service is
 * not rebuilt here): takes the user's answer and sends nothing.
 */
public class AdConsentManager {

    public AdConsentManager(Activity activity, ActivityHelper activityHelper, SdkProvider sdkProvider) {
    }

    public void setConsent(boolean consent, Activity activity) {
    }
}
