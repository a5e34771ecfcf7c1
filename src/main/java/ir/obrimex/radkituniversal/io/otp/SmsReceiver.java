/*
 * Receives the SMS Retriever broadcast, pulls a six-character code from the message text, shows it
 * in the OTP screen and posts it to a verification endpoint with Volley. A successful reply stores
 * the returned API key and mobile number in Settings and closes the screen; an error reply or a
 * request failure is shown as a toast. setActivity has to be called before a broadcast arrives,
 * because onReceive reads the activity from the reference it sets.
 */
package ir.obrimex.radkituniversal.io.otp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ir.obrimex.radkituniversal.activities.OtpActivity;
import ir.obrimex.radkituniversal.model.Settings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = SmsReceiver.class.getSimpleName();

    /**
     * Weak so the receiver does not keep a finished activity alive; each use checks for null.
     * onReceive casts the referent to OtpActivity.
     */
    WeakReference<Activity> mOtpActivity;
    Context mContext;
    
    public void setActivity(Activity otpActivty) {
        mOtpActivity = new WeakReference<>(otpActivty);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for the Volley queue, Settings and toasts in verifyOtp's callbacks.
        mContext = context;
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            OtpActivity activity = (OtpActivity) mOtpActivity.get();

            // Only SUCCESS and TIMEOUT are handled; any other status code does nothing.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    String OTP = getVerificationCode(message);
                    Log.e(TAG, "OTP received");
                    if (activity!=null) {
                        activity.getOtpEditText().setText(OTP);
                    }
                    // Verification is posted whether or not the screen is still open, so the
                    // credentials can be stored even after it is gone.
                    verifyOtp(OTP);
                    break;
                case CommonStatusCodes.TIMEOUT:
                    if (activity!=null) {
                        activity.setProgressbar(false);
                        activity.showToast("پیامی دریافت نشد");
                    }
                    // Waiting for SMS timed out
                    break;
            }
        }
    }

    /**
     * Getting the OTP from sms message body
     * ':' is the separator of OTP from the message
     */
    private String getVerificationCode(String message) {
        // Takes six characters starting two past the first colon, skipping the colon and one
        // space. For "Code: 482913" the colon is at 4, so the code is characters 6 to 11,
        // "482913". With no colon it returns null.
        String code = null;
        int index = message.indexOf(":");

        if (index != -1) {
            int start = index + 2;
            int length = 6;
            code = message.substring(start, start + length);
            return code;
        }

        return code;
    }

    /**
     * function to verify the otp and store the returned api key and mobile number
     */
    private void verifyOtp(final String otp) {

        // A new queue for each verification, stopped by whichever callback runs, so no queue
        // outlives its single request.
        final RequestQueue mRequestQueue = Volley.newRequestQueue(mContext);
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://otp.example/users/verify_otp.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                mRequestQueue.stop();
                Log.d(TAG, "Verify OTP response received");
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or mistyped field throws JSONException, which shows an "Error:"
                    // toast and stores nothing.
                    boolean error = jObj.getBoolean("error");
                    String message = jObj.getString("message-fa");

                    if (!error) {
                        JSONObject profile = jObj.getJSONObject("profile");
                        String name = profile.getString("name");
                        String email = profile.getString("email");
                        String mobile_number = profile.getString("mobile");
                        String iot_api_key = profile.getString("apikey");
                        
                        // Only the API key and mobile number are stored. Success ends by finishing
                        // the activity if it still exists.
                        Settings.setUserApiKey(mContext, iot_api_key);
                        Settings.setUserMobileNumber(mContext, mobile_number);
                        
                        Activity activity = mOtpActivity.get();
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("otp", otp);
                Log.e(TAG, "Posting params: " + params.keySet().toString());
                return params;
            }

        };
        mRequestQueue.add(strReq);
    }
}
