package com.ralterel.sdk;

/**
 * Stand-in for the Ralterel SDK's provider of its ad service (outside code; the ad service is
 * not rebuilt here): get() returns one shared object. No network.
 */
public class SdkProvider {

    private static SdkProvider sInstance;

    public static synchronized SdkProvider get() {
        if (sInstance == null)
            sInstance = new SdkProvider();
        return sInstance;
    }
}
