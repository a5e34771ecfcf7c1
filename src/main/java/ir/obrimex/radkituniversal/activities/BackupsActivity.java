/*
 * Lets a signed-in user list, restore, delete and share backups stored on a server. onCreate
 * builds an empty list and then loadBackupList fetches the entries. Row actions from the adapter
 * go through BackupAction to wrappers that check the stored API key before each asynchronous
 * IBackupFileService call. A restore streams the download over the app's default
 * shared-preferences XML file through a temporary file. After a successful restore, a confirmation
 * dialog finishes with IS_RELOAD_REQUIRED so the calling screen can react.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.BackupListViewAdapter;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.http.IBackupFileService;
import ir.obrimex.radkituniversal.io.http.ServiceGenerator;
import ir.obrimex.radkituniversal.model.BackupInfo;
import ir.obrimex.radkituniversal.model.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for the user's server-side backups; every network result is handled in Retrofit callbacks
 * that update mAdapter and show toasts through mContext.
 */
public class BackupsActivity extends AppCompatActivity {

    private static final String TAG = "BackupsActivity";
    /**
     * Result-intent extra key; reloadHomeData sets it to true only when the user confirms after a
     * successful restore.
     */
    public static final String IS_RELOAD_REQUIRED = "IS_RELOAD_REQUIRED";
    /**
     * Held weakly so this static field does not keep the given Activity from being
     * garbage-collected after it is destroyed.
     */
    static WeakReference<Activity> mMainActivity; // a reference for main activity

    /**
     * Set to this in onCreate; the anonymous callbacks and dialogs use it for toasts.
     */
    Context mContext;
    BackupListViewAdapter mAdapter;
    /**
     * Shown while the list request runs; getBackups hides it on both response and failure.
     */
    ProgressBar mProgressBar;

    public static void setMainActivity(Activity activity) {
        mMainActivity = new WeakReference<>(activity);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors, here the Calligraphy font
        // interceptor, act on every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the layout is inflated with the default font already
        // registered.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                                .setFontAttrId(R.attr.fontPath)
                                                .build()
                                )
                        )
                        .build()
        );
        setContentView(R.layout.activity_backups);



        Toolbar toolbar = findViewById(R.id.backup_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar can return null, so the title and up arrow are only set when a bar
        // exists.
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_backups));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        mProgressBar = findViewById(R.id.progress_bar_backup_list);

        // The adapter must exist before loadBackupList, because the list callback clears and fills
        // mAdapter.
        setupRecyclerView();

        loadBackupList();

        setupBackground();

    }

    private void setupBackground() {
        View view = findViewById(R.id.root_layout);

        // Only landscape gets the landscape drawable; portrait and any other orientation value
        // fall to the portrait background.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            view.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    private void setupRecyclerView() {
        RecyclerView backupRecyclerView = findViewById(R.id.recycler_view_backups);
        backupRecyclerView.setHasFixedSize(true);
        backupRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starts with an empty list; getBackups fills it once the server answers.
        mAdapter = new BackupListViewAdapter(this, new ArrayList<>(), new BackupAction());
        backupRecyclerView.setAdapter(mAdapter);
    }

    /**
     * A key that is blank after trimming counts as logged out, and the user gets a toast asking
     * them to sign in.
     */
    private boolean isUserLoggedIn() {
        if(Settings.getUserApiKey(this).trim().isEmpty()) {
            Toast.makeText(this,"لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Returns the stored key when it is non-blank, else an empty string; callers already checked
     * login, so the check runs twice.
     */
    private String getUserApiKey() {
        if(isUserLoggedIn()) {
            return Settings.getUserApiKey(this);
        }

        return "";
    }

    private void loadBackupList() {
        // No request is sent without a key, so nothing replaces the empty list in that case.
        if(isUserLoggedIn()) getBackups(getUserApiKey());
    }

    private void restoreBackup(int backupId) {
        if(isUserLoggedIn()) downloadBackup(getUserApiKey(), backupId);
    }

    private void deleteBackup(int backupId) {
        // Calls the (String, int) overload that does the network work; the int-only version only
        // adds the login check.
        if(isUserLoggedIn()) deleteBackup(getUserApiKey(), backupId);
    }

    /**
     * Asks for the partner's mobile number or email, validates it, and then calls the network
     * overload of shareBackup.
     */
    private void shareBackup(final int backupId) {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("",
                getString(R.string.dialog_title_partner_mobile),
                getString(R.string.dialog_hint_partner_mobile));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {

            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                // Login is checked again at click time, since the key could be cleared while the
                // dialog is open.
                if(!isUserLoggedIn()) return;
                String mobileOrEmail = dialog.getText().trim();

                // An empty entry closes the dialog with no message and no request.
                if(mobileOrEmail.isEmpty()) return;

                boolean isMobile = true, isEmail = false;
                // For example "0912 345 6789" becomes "09123456789" before the format checks.
                mobileOrEmail = mobileOrEmail.replaceAll("\\s", ""); // remove spaces

                // Accepts an optional "+98" or "0" prefix, then "9" and nine more digits:
                // "+989123456789", "09123456789" and "9123456789" all match.
                isMobile = mobileOrEmail.matches("(\\+98|0)?9\\d{9}");
                // Checked even when the mobile test passed, but the mobile branch below takes
                // precedence.
                isEmail = Patterns.EMAIL_ADDRESS.matcher(mobileOrEmail).matches();

                // For example "09123456789" and "+989123456789" both become "9123456789"; a bare
                // "9123456789" is sent unchanged.
                if(isMobile) {
                    // mobile can be in +98 or 0 formats. send just in 9..
                    mobileOrEmail = mobileOrEmail.startsWith("0") ? mobileOrEmail.substring(1)
                            : mobileOrEmail.startsWith("+98") ? mobileOrEmail.substring(3) : mobileOrEmail;
                    shareBackup(getUserApiKey(), backupId, mobileOrEmail);
                } else if(isEmail) {
                    shareBackup(getUserApiKey(), backupId, mobileOrEmail);
                } else {
                    // Input that is neither a mobile number nor an email only shows a toast, and
                    // nothing is sent.
                    Toast.makeText(mContext, getString(R.string.invalid_mobile_or_email_text), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        dialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Connects the adapter's row callbacks to this activity; only the ID is used, and plain clicks
     * do nothing.
     */
    private class BackupAction implements BackupListViewAdapter.BackupManipulationListener {
        @Override
        public void onDelete(BackupInfo info, int ID) {
            deleteBackup(ID);
        }

        @Override
        public void onShare(BackupInfo info, int ID) {
            shareBackup(ID);
        }

        @Override
        public void onRestore(BackupInfo info, int ID) {
            restoreBackup(ID);
        }

        @Override
        public void onClick(BackupInfo info, int ID) {
            // do nothing
        }
    }

    /**
     * Called only after the server confirms a delete, so the list removes a row only when it is
     * really gone.
     */
    private void removeBackupInfo(final int id) {
        mAdapter.removeBackup(id);
    }

    /**
     * SharedPreferences keeps loaded values in memory, so the restored file takes effect only
     * after a restart. The positive button returns RESULT_OK with IS_RELOAD_REQUIRED set to true
     * and finishes. Dismissing the dialog any other way leaves the screen open and sets no result.
     */
    private void reloadHomeData() {
        DialogInterface.OnClickListener onDialogButtonPressed = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked

                        Intent i = new Intent();
                        i.putExtra(IS_RELOAD_REQUIRED, true);
                        setResult(RESULT_OK, i);
                        finish();

                        break;
                }
            }
        };
        new AlertDialog.Builder(mContext)
                .setMessage("لطفا برای بارگذاری پشتیبان، برنامه را دوباره اجرا کنید")
                .setPositiveButton(getString(R.string.yes), onDialogButtonPressed)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back button.
        super.onBackPressed();
        return true;
    }

    /**
     * The server replies with JSON holding a boolean "error" and, on error, a "message-fa" text
     * that is shown as a toast; otherwise the row is removed locally.
     */
    private void deleteBackup(String userApiKey, final int id) {
        IBackupFileService iBackupFileService = ServiceGenerator.createService(IBackupFileService.class);
        Call<ResponseBody> call = iBackupFileService.deleteBackup(userApiKey, id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.v("delete", "success");

                try {
                    // Retrofit gives a null body for non-2xx responses, so such replies end here
                    // without a message.
                    if (response.body() == null) return;
                    String responseString = response.body().string();

                    // output response json string
                    Log.v("response", responseString);

                    // Invalid JSON or a missing "error" key throws JSONException, which the catch
                    // below only prints.
                    JSONObject responseJson = new JSONObject(responseString);
                    boolean deleteError = responseJson.getBoolean("error");
                    if(deleteError) {
                        String errorMessage = responseJson.getString("message-fa");
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    removeBackupInfo(id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("download error:", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Uses the same JSON contract as deleteBackup; the third argument is the normalised mobile
     * number or the email, and success shows a confirmation toast.
     */
    private void shareBackup(String userApiKey, int id, String partnerMobile) {
        IBackupFileService iBackupFileService = ServiceGenerator.createService(IBackupFileService.class);
        Call<ResponseBody> call = iBackupFileService.shareBackup(userApiKey, id, partnerMobile);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.v("share", "success");

                try {
                    if (response.body() == null) return;

                    String responseString = response.body().string();

                    // output response json string
                    Log.v("response", responseString);

                    JSONObject responseJson = new JSONObject(responseString);
                    boolean shareError = responseJson.getBoolean("error");
                    if(shareError) {
                        String errorMessage = responseJson.getString("message-fa");
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Toast.makeText(mContext, "پشتیبان به اشتراک گذاشته شد", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("download error:", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Fetches the backup list. Here the error text is read from "message", not "message-fa" as in
     * delete and share.
     */
    private void getBackups(String userApiKey) {
        IBackupFileService iBackupFileService =
                ServiceGenerator.createService(IBackupFileService.class);
        Call<ResponseBody> call = iBackupFileService.getList(userApiKey);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.v("Get backup list", "success");
                // Hidden as soon as any response arrives, including error and unparsable replies.
                mProgressBar.setVisibility(View.GONE);

                try {
                    if (response.body() == null) return;
                    String responseString = response.body().string();

                    // output response json string
                    Log.v("response", responseString);

                    JSONObject responseJson = new JSONObject(responseString);

                    // With "error" true the adapter keeps its current rows and only a toast is
                    // shown.
                    if(responseJson.getBoolean("error")) {
                        String errorMessage = responseJson.getString("message");
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // get user backup list
                    JSONArray backupList = responseJson.getJSONArray("backups");

                    // An empty array still falls through to clearBackups, so any stale rows are
                    // removed as well.
                    if(backupList.length() == 0) {
                        Toast.makeText(mContext, "هیچ پشتیبانی تعریف نشده است", Toast.LENGTH_LONG).show();
                    }

                    // Clearing first keeps a repeated load from duplicating rows.
                    mAdapter.clearBackups();

                    for (int i = 0; i < backupList.length(); i ++) {
                        // Each array element is expected to be a datetime string, which becomes
                        // one BackupInfo row in server order.
                        String backupDatetime = (String) backupList.get(i);
                        BackupInfo backupInfo = new BackupInfo(backupDatetime);
                        mAdapter.addBackup(backupInfo);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t.getMessage() != null) {
                    Log.e("get backup list error:", t.getMessage());
                }
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "خطا در دریافت لیست پشتیبان‌ها", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads one backup by id; only a successful 2xx response with a body that is fully written
     * leads to the reload dialog.
     */
    private void downloadBackup(String userApiKey, int id) {
        IBackupFileService downloadService =
                ServiceGenerator.createService(IBackupFileService.class);
        Call<ResponseBody> call = downloadService.downloadBackup(userApiKey, id);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.v("download", "success");

                try {
                    // isSuccessful means a 2xx status; other codes show the failure toast without
                    // reading the body.
                    if (response.isSuccessful()) {
                        Log.d(TAG, "server contacted and has file");

                        if (response.body() == null) return;

                        // Runs inside the response callback, so a large body is copied to disk
                        // before the dialog appears.
                        boolean writtenToDisk = writeResponseBodyToDisk(response.body());
                        if (writtenToDisk) {
                            reloadHomeData();
                        } else {
                            Toast.makeText(mContext, "بازیابی پشتیبان ناموفق بود", Toast.LENGTH_SHORT).show();
                        }

                        Log.d(TAG, "file download was a success? " + writtenToDisk);
                    } else {
                        Log.d(TAG, "server contact failed");
                        Toast.makeText(mContext, "بازیابی پشتیبان ناموفق بود", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("download error:", String.valueOf(t.getMessage()));
                Toast.makeText(mContext, "بازیابی پشتیبان ناموفق بود", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Overwrites the app's default SharedPreferences XML with the downloaded bytes; returns true
     * only when the copy is complete and the rename succeeded.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body) {
        try {

            // The parent of getFilesDir() is the app's data directory, so for ".../app/files" the
            // target is ".../app/shared_prefs/ir.obrimex.radkituniversal_preferences.xml".
            String appDirectory = getFilesDir().getParent();
            String sharedPrefsFile = "/shared_prefs/ir.obrimex.radkituniversal_preferences.xml";
            File prefsFile = new File(appDirectory + sharedPrefsFile);
            // Writing to a ".tmp" sibling first means a broken download never replaces the live
            // preferences file.
            File tempFile = new File(appDirectory + sharedPrefsFile + ".tmp");

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];

                // contentLength is -1 when the server sends no length, and the size check below is
                // then skipped.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(tempFile);

                while (true) {
                    // Reads up to 4096 bytes per pass; -1 marks the end of the stream.
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();
                outputStream.close();

                // If the server announces 10000 bytes but only 8192 arrive, the temp file is
                // deleted and the method returns false. A failed rename is handled the same way.
                if ((fileSize != -1 && fileSizeDownloaded != fileSize) || !tempFile.renameTo(prefsFile)) {
                    tempFile.delete();
                    return false;
                }

                return true;
            } catch (IOException e) {
                // Any I/O error during the copy removes the partial temp file and leaves the
                // current preferences untouched.
                tempFile.delete();
                return false;
            } finally {
                // The streams are closed even on early returns; closing the output again after the
                // explicit close has no further effect.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Catches IOException thrown by the close calls in the finally block and reports the
            // restore as failed.
            return false;
        }
    }
}
