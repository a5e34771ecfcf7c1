/*
 * Asks for the notification permission and, once it is granted, uses manifest metadata to decide
 * what happens with advertising consent. If the permission is already held, the activity just
 * finishes. After a grant, nothing further happens unless ads are enabled. Then, if the consent
 * dialog is enabled and no answer is stored, a delayed AdvertisementConsentActivity launch is
 * scheduled; if the dialog is disabled, consent is set to true directly. Every path ends in
 * finish().
 */
package com.ralterel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request notification permission
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 101 is the request code checked in onRequestPermissionsResult, and the activity
            // stays open until that callback arrives.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
        } else {
            finish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array is treated the same as a denial.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted, now check if conditions for consent dialog are satisfied.

            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (AppMetadata.instance == null) {
                AppMetadata.instance = new AppMetadata(applicationInfo);
            }
            AppMetadata appMetadata = AppMetadata.instance;

            boolean adsEnabled = appMetadata.applicationInfo.metaData.getBoolean(
                    "com.ralterel.sdk.metadata.ADVERTISEMENT_ENABLED",
                    false
            );

            if (adsEnabled) {
                boolean consentDialogEnabled = appMetadata.applicationInfo.metaData.getBoolean(
                        "com.ralterel.sdk.metadata.ADVERTISEMENT_CONSENT_DIALOG_ENABLED",
                        false
                );

                if (consentDialogEnabled) {
                    SharedPreferences preferences
                            = getSharedPreferences("ralterel_public_prefs", MODE_PRIVATE);

                    String consentStatus
                            = preferences.getString("advertisement_consent_status", null);

                    // A stored "yes" or "no" means the user has already answered, so nothing is
                    // scheduled.
                    if (consentStatus == null) {
                        // Delay launching the consent dialog activity
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            Intent adIntent = new Intent(NotificationPermissionActivity.this, AdvertisementConsentActivity.class);
                            adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(adIntent);
                        }, appMetadata.applicationInfo.metaData.getInt(
                                "com.ralterel.sdk.metadata.ADVERTISEMENT_CONSENT_DIALOG_DELAY_MS",
                                5000
                        ));
                    }
                } else {
                    // With the dialog disabled, consent is set without asking the user, and
                    // nothing is written to the preferences.
                    new AdConsentManager(this, new ActivityHelper(this), SdkProvider.get())
                            .setConsent(true, this);
                }
            }
        }
        finish();
    }
}
