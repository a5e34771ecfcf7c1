/*
 * Robolectric tests of the ad SDK's permission and consent screens. A denied notification request
 * finishes the screen without starting the consent screen. A granted request finishes it and
 * starts the consent screen, whose dialog stores "yes" or "no" for the positive or negative
 * button. Each test begins with AppMetadata.instance cleared.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Ad SDK screens: notification permission leading to the ad consent dialog, and the consent answer. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};
    /**
     * The shadow of this application holds the permission grants and denials, and its
     * SharedPreferences hold the stored consent answer.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // static in the SDK: would carry one test's app into the next
        AppMetadata.instance = null;
    }

    @Test
    public void denialJustCloses() {
        NotificationPermissionActivity activity =
                Robolectric.buildActivity(NotificationPermissionActivity.class).setup().get();
        // Denying on the shadow first makes the permission state agree with the denied result
        // passed to the callback next.
        shadowOf(app).denyPermissions(NOTIFICATIONS);
        activity.onRequestPermissionsResult(101, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs work the callback posted, such as finishing or starting an
        // activity, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Drains every started intent, so the test fails if any of them targets the consent
        // screen; an intent with no component compares as null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(AdvertisementConsentActivity.class.getName(),
                    started.getComponent() == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void grantLeadsToConsentWhoseAnswerIsStored() {
        // Both answers reuse one consent intent, each with a fresh activity; the second stores
        // "no" over the first's "yes", so the stored value is shown to be replaced.
        Intent consentIntent = grantNotifications();
        answerConsent(consentIntent, DialogInterface.BUTTON_POSITIVE, "yes");
        answerConsent(consentIntent, DialogInterface.BUTTON_NEGATIVE, "no");
    }

    /** Runs the permission screen to a grant; returns the consent screen's intent it started. */
    private Intent grantNotifications() {
        NotificationPermissionActivity activity =
                Robolectric.buildActivity(NotificationPermissionActivity.class).setup().get();
        // Setup alone must make the screen request the permission, with the code 101 that the test
        // passes back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(NOTIFICATIONS);
        activity.onRequestPermissionsResult(101, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertisementConsentActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void answerConsent(Intent intent, int button, String stored) {
        AdvertisementConsentActivity activity =
                Robolectric.buildActivity(AdvertisementConsentActivity.class, intent).setup().get();
        // The consent screen must show its dialog during setup, so the latest dialog is taken to
        // be it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.advertisement_consent_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(stored, app.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE)
                .getString("advertisement_consent_status", null));
        assertTrue(activity.isFinishing());
    }
}
