/*
 * Drives the sign-in screen under Robolectric against the web service from StandIns.web(). Each
 * test types a mobile number or e-mail and taps send. It then reads the code the service issued
 * through web.lastOtp(), confirms it and checks what Settings stored. requestCode counts the
 * service's requests before the tap, so it can assert that the single new request is a POST to the
 * expected path. The SMS test finds the receiver the activity registered, broadcasts a retrieved
 * message, checks that the code fills itself in and sign-in completes, and then checks that
 * destroying the activity unregisters the receiver.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.obrimex.radkituniversal.activities.OtpActivity;
import ir.obrimex.radkituniversal.io.otp.SmsReceiver;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.stubs.web.WebServices;

/** Sign-in (OtpActivity): by SMS or e-mail against the OTP service, SMS auto-fill, malformed input refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Tests measure web.requests against a count taken before acting, never against zero, so
     * requests made earlier do not matter.
     */
    private final WebServices web = StandIns.web();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInBySmsStoresApiKeyAndMobile() {
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class).setup().get();
        // requestCode returns only after the service's answer is shown, so lastOtp() below reads
        // the code for this very request.
        requestCode(activity, R.id.edit_text_mobile, "09123456789", R.id.button_send_sms, "/users/request_sms.php");

        type(activity, R.id.edit_text_otp_code, web.lastOtp());
        activity.findViewById(R.id.button_confirm_otp).performClick();
        // Sign-in ends by finishing the activity; waiting up to 10 s for that lets the Settings
        // reads below see the stored values.
        StandIns.waitUntil(activity::isFinishing, 10000);

        assertEquals(web.lastApiKey(), Settings.getUserApiKey(context));
        // The stored number drops the leading 0, so 09123456789 is saved as 9123456789.
        assertEquals("9123456789", Settings.getUserMobileNumber(context));
    }

    @Test
    public void signInByEmailStoresApiKeyAndEmail() {
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class).setup().get();
        ViewGroup option = activity.findViewById(R.id.switch_register_option);
        // The second child of the option switch selects e-mail; the two visibility checks prove
        // the layouts swapped before anything is typed.
        option.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_register_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_register_phone).getVisibility());
        requestCode(activity, R.id.edit_text_email, "user@mail.example", R.id.button_send_email, "/users/request_email.php");

        type(activity, R.id.edit_text_otp_code, web.lastOtp());
        activity.findViewById(R.id.button_confirm_otp).performClick();
        StandIns.waitUntil(activity::isFinishing, 10000);

        assertEquals(web.lastApiKey(), Settings.getUserApiKey(context));
        // The e-mail address is stored unchanged, through the same setting that holds a mobile
        // number.
        assertEquals("user@mail.example", Settings.getUserMobileNumber(context));
    }

    @Test
    public void malformedMobileOrEmailIsRefusedWithoutRequest() {
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class).setup().get();
        // Baseline for the final check that neither refused input caused a request.
        int before = web.requests.size();

        // A ten-digit number starting 08; the screen must answer with the invalid-mobile toast and
        // send nothing.
        type(activity, R.id.edit_text_mobile, "0812345678");
        activity.findViewById(R.id.button_send_sms).performClick();
        assertEquals(activity.getString(R.string.invalid_mobile_text), ShadowToast.getTextOfLatestToast());

        // An address with nothing after the @ must likewise be refused, with its own toast.
        type(activity, R.id.edit_text_email, "user@");
        activity.findViewById(R.id.button_send_email).performClick();
        assertEquals(activity.getString(R.string.invalid_email_text), ShadowToast.getTextOfLatestToast());

        // Idling first lets any queued work run, so a late request would still be counted by the
        // size check below.
        StandIns.idle();
        assertEquals(before, web.requests.size());
        // Trimmed because only blankness matters here: no API key may have been stored.
        assertEquals("", Settings.getUserApiKey(context).trim());
    }

    @Test
    public void smsRetrievedFillsAndVerifiesTheCode() {
        ActivityController<OtpActivity> controller = Robolectric.buildActivity(OtpActivity.class).setup();
        OtpActivity activity = controller.get();
        requestCode(activity, R.id.edit_text_mobile, "09351112233", R.id.button_send_sms, "/users/request_sms.php");

        // Built like the retriever's broadcast: a SUCCESS status plus the message text the service
        // sent, which carries the code.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, web.lastOtpMessage());
        StandIns.idle();
        // Looks through the application's registered receivers for an SmsReceiver whose filter has
        // the retrieved action; registering it is the activity's job, so if none is found the test
        // fails with a message.
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        SmsReceiver receiver = null;
        for (ShadowApplication.Wrapper w : receivers)
            if (w.broadcastReceiver instanceof SmsReceiver && w.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION))
                receiver = (SmsReceiver) w.broadcastReceiver;
        assertTrue("OtpActivity registered no SmsReceiver", receiver != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION); // the sender's
        context.sendBroadcast(sms);
        StandIns.idle();

        // The field holds exactly the issued code, so the activity pulled it out of the message
        // text itself.
        assertEquals(web.lastOtp(), ((EditText) activity.findViewById(R.id.edit_text_otp_code)).getText().toString());
        // Auto-fill alone must complete sign-in: no confirm tap happens in this test.
        StandIns.waitUntil(activity::isFinishing, 10000);
        assertEquals(web.lastApiKey(), Settings.getUserApiKey(context));
        assertEquals("9351112233", Settings.getUserMobileNumber(context));

        // Pausing, stopping and destroying the activity must unregister its receiver; any
        // SmsReceiver still registered fails the test.
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse("SmsReceiver left registered", w.broadcastReceiver instanceof SmsReceiver);
    }

    /** Types the address, taps send and waits until the service's answer is shown. */
    private void requestCode(OtpActivity activity, int field, String value, int button, String path) {
        // The entry at this index of web.requests is the one the tap caused, and it is checked
        // below.
        int before = web.requests.size();
        type(activity, field, value);
        activity.findViewById(button).performClick();
        // Polls up to 10 s for the toast the screen shows once the service has answered.
        StandIns.waitUntil(() -> "کد تایید ارسال شد".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("POST " + path, web.requests.get(before));
    }

    private static void type(OtpActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
