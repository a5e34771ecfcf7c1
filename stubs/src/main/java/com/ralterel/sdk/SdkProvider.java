package com.ralterel.sdk;

/**
 * Stand-in for the Ralterel SDK's provider of its ad service (outside code; the ad service is
 * not rebuilt here): get() returns one shared object that keeps the consent answer. No network.
 */
public class SdkProvider {

    private static SdkProvider sInstance;

    private Boolean mConsent;

    public static synchronized SdkProvider get() {
        if (sInstance == null)
            sInstance = new SdkProvider();
        return sInstance;
    }

    void setConsent(boolean consent) {
        mConsent = consent;
    }

    /** The last consent given, or null when none was given yet. */
    public Boolean getConsent() {
        return mConsent;
    }
}
