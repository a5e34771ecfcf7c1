package com.ralterel.sdk;

import android.content.pm.ApplicationInfo;

/**
 * Stand-in for the Ralterel SDK's shared app metadata holder (outside code, not served by the
 * registry): one static instance made by the SDK's activities around the app's ApplicationInfo.
 */
public class AppMetadata {

    public static AppMetadata instance;

    public final ApplicationInfo applicationInfo;

    public AppMetadata(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }
}
