/*
 * Shows a yes/no advertising consent dialog, first requesting the notification permission on
 * Android 13 and later if it is not held. The answer is stored as "yes" or "no" under
 * advertisement_consent_status in ralterel_public_prefs and passed to an AdConsentManager built
 * with SdkProvider.get(). Any way the dialog closes, the activity finishes.
 */
package com.ralterel.sdk;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AdvertisementConsentActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.POST_NOTIFICATIONS"
            ) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so the dialog below is built and shown without
                // waiting for the user's answer to it.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.POST_NOTIFICATIONS"},
                        100
                );
            }
        }

        setContentView(R.layout.activity_advertisement_consent);

        SharedPreferences.Editor sharedPrefEditor = getSharedPreferences("ralterel_public_prefs", 0).edit();

        ApplicationInfo applicationInfo;
        try {
            // GET_META_DATA is what fills metaData with the manifest entries read below; if the
            // lookup fails, the activity's own ApplicationInfo is used instead.
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = getApplicationInfo();
        }
        // AppMetadata.instance is shared and set only once, so whichever activity creates it first
        // fixes the ApplicationInfo it wraps.
        if (AppMetadata.instance == null) {
            AppMetadata.instance = new AppMetadata(applicationInfo);
        }
        AppMetadata appMetadata = AppMetadata.instance;
        Bundle metaData = appMetadata.applicationInfo.metaData;

        // The ADVERTISEMENT_CONSENT_DIALOG_STYLE metadata key can override the theme; with no
        // metadata or no such key, AdConsentDialogTheme is used.
        new AlertDialog.Builder(this,
                metaData == null ? R.style.AdConsentDialogTheme : metaData.getInt(
                        "com.ralterel.sdk.metadata.ADVERTISEMENT_CONSENT_DIALOG_STYLE",
                        R.style.AdConsentDialogTheme))
            .setMessage(getString(R.string.advertisement_consent_text))
            .setPositiveButton(getString(R.string.advertisement_consent_yes), (dialog, which) -> {
                // NotificationPermissionActivity only schedules this dialog while this stored
                // string is absent.
                sharedPrefEditor.putString("advertisement_consent_status", "yes").apply();
                new AdConsentManager(this, new ActivityHelper(this), SdkProvider.get()).setConsent(true, this);
                finish();
            })
            .setNegativeButton(R.string.advertisement_consent_no, (dialog, which) -> {
                sharedPrefEditor.putString("advertisement_consent_status", "no").apply();
                new AdConsentManager(this, new ActivityHelper(this), SdkProvider.get()).setConsent(false, this);
                finish();
            })
            .setOnDismissListener(dialog -> finish())
            .show();
    }
}
