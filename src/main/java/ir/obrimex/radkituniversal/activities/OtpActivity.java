/*
 * Runs a sign-in screen that sends a one-time code by SMS or by email and then verifies it against
 * a remote backend over HTTP POST. A toggle switches between the phone and email forms; their send
 * buttons validate input and post a request through Volley, and setProgressbar blocks further
 * sends while a request is pending. In parallel, onCreate starts the SMS Retriever and, once it
 * starts, registers an SmsReceiver that is handed this activity through its public accessors. A
 * successful verification stores the returned api key and contact through Settings and finishes
 * the activity.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.io.otp.SmsReceiver;
import ir.obrimex.radkituniversal.model.Settings;

import java.util.HashMap;
import java.util.Map;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity {

    private static final String TAG = "OtpActivity";
    private View mViewRegisterByEmail;
    private View mViewRegisterByPhone;
    /**
     * Holds 0 for the SMS form and 1 for the email form; it drives which layout is visible and
     * which profile value verifyOtp stores as the user's number.
     */
    private int mCurrentRegisterOption;
    /**
     * Exposed through getOtpEditText so objects given this activity, such as the SmsReceiver
     * registered in onCreate, can reach the code field.
     */
    private EditText mOtpEditText;
    /** The receiver registered once the SMS Retriever starts; unregistered in onDestroy. */
    private SmsReceiver mSmsReceiver;

    /**
     * Set to this activity in onCreate; verifyOtp's callbacks use it for the queue, Settings,
     * toasts and finishing.
     */
    private Context mContext;

    private static final int SMS_PERMISSION_CODE = 202;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, which the font
        // interceptor set up in onCreate depends on.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewPump is configured before setContentView so every view inflated from the layout gets
        // the default font unless it sets its own fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_otp);

        setSupportActionBar(findViewById(R.id.otp_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_otp_sms));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        mContext = OtpActivity.this;

        mViewRegisterByEmail = findViewById(R.id.layout_register_email);
        mViewRegisterByPhone = findViewById(R.id.layout_register_phone);

        mCurrentRegisterOption = 0; // 0 = sms   1 = email
        MultiStateToggleButton switchRegisterOption = findViewById(R.id.switch_register_option);
        // Visibility is swapped only when the chosen value differs from the stored one, so
        // repeated notifications for the same option do nothing.
        switchRegisterOption.setOnValueChangedListener(value -> {
            if (value != mCurrentRegisterOption) {
                mCurrentRegisterOption = value;
                if (mCurrentRegisterOption == 0) {
                    mViewRegisterByEmail.setVisibility(View.GONE);
                    mViewRegisterByPhone.setVisibility(View.VISIBLE);
                } else {
                    mViewRegisterByPhone.setVisibility(View.GONE);
                    mViewRegisterByEmail.setVisibility(View.VISIBLE);
                }
            }
        });
        // Because 0 already equals mCurrentRegisterOption, this call causes no visibility change
        // even if it notifies the listener; the initial visibility of the two forms comes from the
        // layout.
        switchRegisterOption.setValue(0);

        EditText editTextMobile = findViewById(R.id.edit_text_mobile);
        // Formats the number as an Iranian one while it is typed; sendSMS later strips the
        // whitespace this formatting adds before validating.
        editTextMobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher("IR"));
        editTextMobile.setSelection(editTextMobile.getText().length());

        Button sendSMS = findViewById(R.id.button_send_sms);
        // The keyboard is hidden after every tap, whether or not validation let a request go out.
        sendSMS.setOnClickListener(v -> {
            sendSMS();
            hideKeyboard();
        });

        Button sendEmail = findViewById(R.id.button_send_email);
        sendEmail.setOnClickListener(v -> {
            String email = ((EditText) findViewById(R.id.edit_text_email)).getText().toString();
            // An empty or malformed address shows a toast and sends nothing; only a matching
            // address reaches requestForEmail.
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(OtpActivity.this, getString(R.string.invalid_email_text), Toast.LENGTH_SHORT).show();
            } else {
                // Fixed literal strings are posted for the name and mobile fields; only the email
                // is taken from the user.
                requestForEmail("name", email, "phone");
                hideKeyboard();
            }
        });

        mOtpEditText = findViewById(R.id.edit_text_otp_code);
        Button verifyOtp = findViewById(R.id.button_confirm_otp);
        // The code is posted as typed, with no local length or format check; the backend decides
        // whether it is valid.
        verifyOtp.setOnClickListener(v -> verifyOtp(mOtpEditText.getText().toString()));

        // The receiver is registered only inside the success listener, so SMS delivery is watched
        // only after the retriever has actually started.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(unused -> {
            SmsReceiver smsReceiver = new SmsReceiver();
            smsReceiver.setActivity(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            // Maximum priority asks the system to deliver the broadcast to this receiver ahead of
            // lower-priority receivers for the same action.
            intentFilter.setPriority(Integer.MAX_VALUE);
            // API 33 and above require an explicit export flag when registering; from API 26 the
            // SmsRetriever send permission restricts which senders can deliver the broadcast, and
            // older versions register without it.
            if (Build.VERSION.SDK_INT >= 26) {
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
                }
            } else {
                registerReceiver(smsReceiver, intentFilter);
            }
            mSmsReceiver = smsReceiver;
        });
        // On failure only the stack trace is printed; no receiver is registered, so the code must
        // be typed by hand.
        task.addOnFailureListener(Throwable::printStackTrace);
        setupBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSmsReceiver != null)
            unregisterReceiver(mSmsReceiver);
    }
    /**
     * Picks the portrait or landscape background drawable from the current orientation; since it
     * runs in onCreate, a rotation that recreates the activity picks again.
     */
    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light);
        }
    }
    public EditText getOtpEditText() {
        return mOtpEditText;
    }

    public void showToast(String message) {
        Toast.makeText(OtpActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * While waiting, the bar is shown and both send buttons are disabled to prevent duplicate
     * requests; passing false hides the bar with INVISIBLE, keeping its layout space, and
     * re-enables both buttons.
     */
    public void setProgressbar(boolean isWait) {
        ProgressBar progressBar = findViewById(R.id.progress_otp);
        progressBar.setVisibility((isWait) ? View.VISIBLE : View.INVISIBLE);

        Button sendSms = findViewById(R.id.button_send_sms);
        Button sendEmail = findViewById(R.id.button_send_email);

        sendSms.setEnabled(!isWait);
        sendEmail.setEnabled(!isWait);
    }

    /**
     * Whitespace is removed first so the formatted text can be matched; for example "0912 345
     * 6789" becomes "09123456789", passes validation, loses its leading zero and is posted as
     * "9123456789".
     */
    private void sendSMS() {
        String mobileNumber = ((EditText) findViewById(R.id.edit_text_mobile))
                .getText().toString().replaceAll("\\s", "");

        if (validateMobileNumber(mobileNumber)) {
            // Only a leading 0 is dropped; a number entered as "+98..." passes validation and is
            // posted with its prefix unchanged.
            if (mobileNumber.startsWith("0")) mobileNumber = mobileNumber.substring(1);
            requestForSMS("name", "email@mail.com", mobileNumber);
        }
    }

    private boolean validateMobileNumber(String mobileNumber) {
        if (mobileNumber.isEmpty()) {
            Toast.makeText(OtpActivity.this, getString(R.string.empty_mobile_text), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Accepts an optional +98 or 0 prefix, then a 9 followed by exactly nine digits, so
        // "9123456789", "09123456789" and "+989123456789" all pass while eleven digits after the 9
        // fail.
        if (!mobileNumber.matches("(\\+98|0)?9\\d{9}")) {
            Toast.makeText(OtpActivity.this, getString(R.string.invalid_mobile_text), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Creates a new request queue on each call and turns the progress state on before queuing, so
     * the send buttons stay disabled until a callback resets them.
     */
    private void requestForSMS(final String name, final String email, final String mobile) {

        final RequestQueue volleyQueue = Volley.newRequestQueue(this);
        setProgressbar(true);
        StringRequest sendOtpRequest = new StringRequest(Request.Method.POST,
                "https://backend.example/users/request_sms.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        volleyQueue.stop();
                        Log.d(TAG, response);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // getBoolean and getString throw JSONException when the key is missing
                            // or of the wrong type, which lands in the catch block and re-enables
                            // the buttons.
                            boolean error = responseObject.getBoolean("error");
                            String message = responseObject.getString("message-fa");

                            if (error) {
                                showToast("Error: " + message);
                                setProgressbar(false);
                            } else {
                                // On success the bar stays visible and both send buttons stay
                                // disabled, so no further code can be requested from this screen
                                // while the user enters the received one.
                                setProgressbar(true);
                                showToast(message);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            setProgressbar(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                volleyQueue.stop();
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "لطفا اتصال به اینترنت را بررسی کنید!", Toast.LENGTH_SHORT).show();
                // A network or HTTP failure shows a connectivity toast and re-enables the send
                // buttons so the user can retry.
                setProgressbar(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                params.put("mobile", mobile);
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }
        };

        volleyQueue.add(sendOtpRequest);

    }

    /**
     * Follows the same flow as requestForSMS, but on success it clears the progress state and then
     * disables only the email button, leaving the SMS button usable.
     */
    private void requestForEmail(final String name, final String email, final String mobile) {
        setProgressbar(true);

        RequestQueue volleyQueue = Volley.newRequestQueue(this);
        Log.e(TAG, "requestForEmail: ");
        StringRequest sendOtpRequest = new StringRequest(Request.Method.POST,
                "https://backend.example/users/request_email.php",
                response -> {
                    volleyQueue.stop();
                    Log.d(TAG, response);
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        boolean error = responseObject.getBoolean("error");
                        String message = responseObject.getString("message-fa");

                        if (error) {
                            showToast("Error: " + message);
                            setProgressbar(false);
                        } else {
                            // Order matters: setProgressbar(false) re-enables both buttons, and
                            // the next line then disables the email button again.
                            setProgressbar(false);
                            ((Button) findViewById(R.id.button_send_email)).setEnabled(false);
                            showToast(message);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        setProgressbar(false);
                    }
                }, error -> {
            volleyQueue.stop();
            Log.e(TAG, "onErrorResponse: " + error.getMessage());
            Toast.makeText(getApplicationContext(), "لطفا اتصال به اینترنت را بررسی کنید!", Toast.LENGTH_SHORT).show();
            setProgressbar(false);
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                params.put("mobile", mobile);
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }
        };
        // Raises the initial socket timeout to 10000 ms while keeping Volley's default retry count
        // and backoff multiplier.
        sendOtpRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyQueue.add(sendOtpRequest);

    }

    /**
     * No progress state is set here, so the verify button stays enabled and repeated taps each
     * send a separate request.
     */
    private void verifyOtp(final String otp) {
        final RequestQueue volleyQueue = Volley.newRequestQueue(mContext);

        StringRequest sendOtpRequest = new StringRequest(Request.Method.POST,
                "https://backend.example/users/verify_otp.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        volleyQueue.stop();
                        // The response carries the user's api key, so its body is not logged
                        Log.d(TAG, "verifyOtp: response received");
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            boolean error = responseObject.getBoolean("error");
                            String message = responseObject.getString("message-fa");
                            if (!error) {
                                // The profile object and its four string fields must all be
                                // present; any missing one throws JSONException before anything is
                                // stored.
                                JSONObject userProfile = responseObject.getJSONObject("profile");
                                String name = userProfile.getString("name");
                                String email = userProfile.getString("email");
                                String mobile = userProfile.getString("mobile");
                                String apiKey = userProfile.getString("apikey");

                                Settings.setUserApiKey(mContext, apiKey);
                                // The mobile-number setting receives the profile's mobile in SMS
                                // mode but its email in email mode, chosen by the option active
                                // when the response arrives.
                                Settings.setUserMobileNumber(mContext, (mCurrentRegisterOption == 0) ? mobile : email);

                                // mContext is this activity, so the cast always succeeds and
                                // finishing closes the sign-in screen after the key is saved.
                                Activity a = (Activity) mContext;
                                if (a != null) {
                                    a.finish();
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
                volleyQueue.stop();
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("otp", otp);
                // Only the parameter names are logged, so the code itself never appears in the
                // log.
                Log.e(TAG, "Posting params: " + params.keySet());
                return params;
            }
        };
        volleyQueue.add(sendOtpRequest);
    }

    public void hideKeyboard() {
        hideKeyboard(this);
    }

    /**
     * When an EditText with a window token has focus, the keyboard is hidden directly for that
     * window; otherwise the window's soft input mode is set to always hidden as a fallback.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null && view.getWindowToken() != null && EditText.class.isAssignableFrom(view.getClass())) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Marks the result as cancelled before going back, so a caller waiting for a result can
        // tell the user left through the toolbar's up button.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
