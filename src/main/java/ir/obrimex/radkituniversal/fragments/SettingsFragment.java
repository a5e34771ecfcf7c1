/*
 * Builds the settings screen. onCreateView inflates the layout, wires the switches for the login
 * password, the admin view and push notifications, and fills in the account row, which onResume
 * refreshes through checkUserAccount. Flags and passwords are read and written through the static
 * Settings helpers, and home data goes through the DataProvider instance held in mDataProvider.
 * The admin switch reveals the backup and factory-reset rows only after the entered text matches
 * the stored user password, and a home marked as limited backup hides them along with the admin
 * row. onSettingsClicked routes a tapped view by id to password change, backup upload, backup
 * management, about or reset, while backup upload and notification toggling go over Retrofit and
 * report back in callbacks.
 */
package ir.obrimex.radkituniversal.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.AboutActivity;
import ir.obrimex.radkituniversal.activities.BackupsActivity;
import ir.obrimex.radkituniversal.activities.OtpActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialogCheckBoxed;
import ir.obrimex.radkituniversal.io.http.IBackupFileService;
import ir.obrimex.radkituniversal.io.http.IPushNotificationService;
import ir.obrimex.radkituniversal.io.http.ServiceGenerator;
import ir.obrimex.radkituniversal.io.http.ServiceGeneratorVPS;
import ir.obrimex.radkituniversal.model.App;
import ir.obrimex.radkituniversal.model.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    /**
     * Set in onCreateView only once a context exists; resetFactory, createBackup and the upload
     * callbacks use it, so they rely on the view having been created with a non-null context.
     */
    private DataProvider mDataProvider;
    /**
     * Backup and factory-reset rows, kept as fields so the admin switch listener can show or hide
     * them together after onCreateView returns.
     */
    private View mBackupOption;
    private View mFactoryReset;

    /**
     * Guards the notification switch listener: while false, the next change is treated as made by
     * this code, skipped, and the flag is set back to true. Code that reverts the switch sets it
     * false first, so the revert does not send another server request.
     */
    private boolean mNotifyChangedFromUser = true;  // First true

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Without a context no settings can be read, so the bare layout is returned with no
        // listeners attached and mDataProvider left unset.
        final Context context = getContext();
        if (context == null) {
            Log.e(TAG, "onCreateView Settings context null.");
            return view;
        }

        mDataProvider = DataProvider.getInstance(getContext());

        mBackupOption = view.findViewById(R.id.settCreateBackup);
        mFactoryReset = view.findViewById(R.id.settResetFactory);

        // Starting visibility of the admin-only rows follows the stored admin flag; the
        // limited-backup check below can still hide them.
        if(Settings.isAdminViewEnabled(getContext())){
            mBackupOption.setVisibility(View.VISIBLE);
            mFactoryReset.setVisibility(View.VISIBLE);
        }
        else{
            mBackupOption.setVisibility(View.GONE);
            mFactoryReset.setVisibility(View.GONE);
        }

        final Switch passwordSwitch = view.findViewById(R.id.settings_switch_password);
        passwordSwitch.setChecked(Settings.isUserPassEnabled(context));
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // The flag is stored on every change, before the default-password check.
                Settings.setUserPassEnabled(getContext(), isChecked);

                // When the password is turned on while the stored password is still "1234", a
                // toast from pass_default_show is shown.
                if (isChecked && Settings.getUserPassword(getContext()).equals("1234")) {
                    Toast.makeText(getContext(), getString(R.string.pass_default_show), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final View enableAdminView = view.findViewById(R.id.settEnableAdmin);

        // A home marked as limited backup forces the admin flag off and hides the admin row and
        // both admin-only rows, overriding the visibility set above.
        if(DataProvider.getInstance(getContext()).getHome().isLimitedBackup()) {
            Settings.setAdminViewEnabled(getContext(), false);
            enableAdminView.setVisibility(View.GONE);
            mBackupOption.setVisibility(View.GONE);
            mFactoryReset.setVisibility(View.GONE);
        }
        else
            enableAdminView.setVisibility(View.VISIBLE);


        final Switch adminSwitch = view.findViewById(R.id.settings_switch_admin);
        // Read after the limited-backup check, so in that case the switch starts unchecked. The
        // listener is attached afterwards, so this setChecked does not fire it.
        adminSwitch.setChecked(Settings.isAdminViewEnabled(context));
        adminSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Turning on does not save the flag directly. A password dialog opens, and the flag is
            // saved only when the entry matches. Any other outcome unchecks the switch, which
            // re-enters this listener on the else branch and clears the flag and the rows again.
            if(isChecked){
                SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_password));
                dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleTextDialog dialog) {
                        // The trimmed entry is compared exactly with the stored password; an empty
                        // entry is rejected before the context check.
                        String pass = dialog.getText().trim();
                        if (pass.isEmpty()) {
                            Toast.makeText(
                                    getContext(), getString(R.string.pass_empty),
                                    Toast.LENGTH_SHORT).show();
                            adminSwitch.setChecked(false);
                            return;
                        }


                        if (getContext() == null) return;

                        if(pass.equals(Settings.getUserPassword(getContext()))){
                            Settings.setAdminViewEnabled(getContext(), true);
                            adminSwitch.setChecked(true);
                            mBackupOption.setVisibility(View.VISIBLE);
                            mFactoryReset.setVisibility(View.VISIBLE);
                        }
                        else{
                            Toast.makeText(getContext(), getString(R.string.pass_wrong), Toast.LENGTH_SHORT).show();
                            adminSwitch.setChecked(false);
                        }
                    }


                    @Override
                    public void onDialogNegativeClick(SimpleTextDialog dialog) {
                        adminSwitch.setChecked(false);
                    }
                });
                dialog.show(getParentFragmentManager(), getTag());
            }
            else{
                // Turning the admin view off needs no password.
                Settings.setAdminViewEnabled(getContext(), false);
                mBackupOption.setVisibility(View.GONE);
                mFactoryReset.setVisibility(View.GONE);
            }
        });



        // Row behind the notification switch: it gets the rounded drawable while a request is in
        // flight and turns transparent when the request ends.
        final View notificationBack = view.findViewById(R.id.layout_notification_back);
        final Switch notificationSwitch = view.findViewById(R.id.settings_switch_notification);
        mNotifyChangedFromUser = false;
        notificationSwitch.setChecked(Settings.isNotificationEnabled(context));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // State of the switch before the user's change, restored when the request fails or the
            // reply cannot be used.
            private boolean prevState = false;
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Swallows, once, a change made by this code's own setChecked calls.
                if(!mNotifyChangedFromUser) {
                    mNotifyChangedFromUser = true;
                    return;
                }

                // Toggling needs a logged-in account, meaning a non-empty API key. Without one a
                // toast is shown and the switch is flipped back, with the guard lowered so the
                // flip is ignored.
                String userApiKey = Settings.getUserApiKey(getContext()).trim();
                if(userApiKey.isEmpty()){
                    Toast.makeText(getContext(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_SHORT).show();
                    mNotifyChangedFromUser = false;
                    buttonView.setChecked(!isChecked);
                    return;
                }
                prevState = !isChecked;

                notificationBack.setBackgroundResource(R.drawable.bg_rounded);

                IPushNotificationService service = ServiceGeneratorVPS.createService(IPushNotificationService.class);

                // Sends the package name, the API key, an empty string and the requested state.
                // The local notification flag is written only from the server's reply, never from
                // isChecked.
                service.createApp(new App(
                        getActivity().getApplicationContext().getPackageName(),
                        userApiKey,
                        "",
                        isChecked
                )).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        notificationBack.setBackgroundColor(Color.TRANSPARENT);
                        // Any status other than 200 reverts the switch and leaves the stored flag
                        // untouched.
                        if(response.code() != 200){
                            mNotifyChangedFromUser = false;
                            notificationSwitch.setChecked(prevState);
                        }
                        else{
                            try {
                                String serverResp = response.body().string();
                                JSONObject jsonObject = new JSONObject(serverResp);

                                // The stored flag takes the server's enable_push value. A read or
                                // parse failure reverts the switch instead.
                                boolean state = jsonObject.getBoolean("enable_push");
                                Settings.setNotificationEnabled(getContext(), state);

                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                mNotifyChangedFromUser = false;
                                notificationSwitch.setChecked(prevState);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure restores the earlier state in the same guarded way.
                        notificationBack.setBackgroundColor(Color.TRANSPARENT);
                        mNotifyChangedFromUser = false;
                        notificationSwitch.setChecked(prevState);
                    }
                });
            }
        });
        mNotifyChangedFromUser = true;

        // Fills in the account row now; onResume repeats this so the row is current when the
        // screen comes back into view.
        checkUserAccount(view, context);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the view exists, or after it is destroyed, there is nothing to refresh.
        if(getView() == null) return;

        checkUserAccount(getView(), getContext());
    }

    /**
     * An empty trimmed API key counts as logged out: the row shows the underlined login prompt and
     * hides the cloud icon. Otherwise it shows the stored mobile number and the icon. In both
     * states a tap opens OtpActivity, and each call replaces the click listener.
     */
    private void checkUserAccount(View view, final Context context){

        ImageView cloudIcon = view.findViewById(R.id.image_cloud_online);
        TextView mobileText = view.findViewById(R.id.text_user_mobile);

        if(Settings.getUserApiKey(context).trim().isEmpty()) {
            mobileText.setText(context.getResources().getString(R.string.settings_login));
            mobileText.setPaintFlags(mobileText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
            cloudIcon.setVisibility(View.GONE);
        }
        else {
            mobileText.setText(Settings.getUserMobileNumber(context));
            cloudIcon.setVisibility(View.VISIBLE);
        }

        mobileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OtpActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Dispatches on the tapped view's id; ids not listed here are ignored.
     */
    public void onSettingsClicked(View view) {
        int id = view.getId();

        if (id == R.id.settChangePass) {
            changePassword();
        } else if (id == R.id.settCreateBackup) {
            createBackup();
        } else if(id == R.id.settManageBackup){
            openBackupActivity();
        } else if (id == R.id.settAbout) {
            showAbout();
        } else if( id == R.id.settResetFactory){
            resetFactory();
        }
    }

    private void showAbout() {
        if (getContext() == null) return;

        startActivity(new Intent(getContext(), AboutActivity.class));
    }

    /**
     * Only the positive button acts. It clears the home data and the settings, finishes the
     * activity and kills the process, so no in-memory state outlives the reset. The negative
     * button just closes the dialog.
     */
    private void resetFactory(){
        new AlertDialog.Builder(getContext())
                // set message, title, and icon
                .setTitle("اخطار")
                .setMessage("با بازنشانی نرم‌افزار تمامی اطلاعات شما حذف می‌شود و نرم‌افزار مجدد بارگذاری می‌شود. آیا از انجام این کار مطمئن هستید؟")
                .setIcon(android.R.drawable.ic_dialog_alert)
                // set two option buttons
                .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                    mDataProvider.resetHome(getContext());
                    Settings.resetSettings(getContext());
                    getActivity().finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }) // setPositiveButton
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Builds a custom dialog with three fields. On accept, the checks run in this order: any field
     * empty, old password mismatch, new entries differ. Each failure shows a toast and keeps the
     * dialog open. Entries are compared untrimmed, unlike the admin password check.
     */
    private void changePassword() {
        final Dialog dialog = new Dialog(getContext());

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));
        }

        dialog.setContentView(R.layout.dialog_change_pass);
        dialog.setTitle("تغییر رمز ورود");
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText txtOldPass = dialog.findViewById(R.id.txtOldPass);
        final EditText txtNewPass = dialog.findViewById(R.id.txtNewPass);
        final EditText txtNewPassRep = dialog.findViewById(R.id.txtNewPassRep);

        Button cancelButton = dialog.findViewById(R.id.btnDialogCancel);
        Button acceptButton = dialog.findViewById(R.id.btnDialogAccept);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String oldPass = txtOldPass.getText().toString();
                String newPass = txtNewPass.getText().toString();
                String newPassRep = txtNewPassRep.getText().toString();

                if (oldPass.isEmpty() || newPass.isEmpty() || newPassRep.isEmpty()) {
                    Toast.makeText(getContext(), getString(R.string.pass_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!oldPass.equals(Settings.getUserPassword(getContext()))) {
                    Toast.makeText(getContext(), getString(R.string.pass_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!newPass.equals(newPassRep)) {
                    Toast.makeText(getContext(), getString(R.string.pass_dont_match), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only when all three checks pass.
                Settings.setUserPassword(getContext(), newPass);
                dialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.pass_succ_changed), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Asks for a backup name and a checkbox. A blank name aborts with no message, and a missing
     * API key shows a toast. The checkbox state is stored on the home as its limited-backup flag
     * and synced before the upload starts; both upload callbacks then clear it again.
     */
    private void createBackup() {
        SimpleTextDialogCheckBoxed dialog = SimpleTextDialogCheckBoxed.newInstance("", getString(R.string.dialog_title_backup_name), getString(R.string.dialog_hint_backup_name));
        dialog.setDialogListener(new SimpleTextDialogCheckBoxed.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialogCheckBoxed dialog, boolean checkboxState) {
                String text = dialog.getText().trim();
                if (text.isEmpty()) return;

                if (getContext() == null) return;

                String userApiKey = Settings.getUserApiKey(getContext());
                if(userApiKey.trim().isEmpty()){
                    Toast.makeText(getContext(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_SHORT).show();
                    return;
                }

                mDataProvider.getHome().setLimitedBackup(checkboxState);
                mDataProvider.saveHomeSynced();

                // The name is today's date in yyyy-MM-dd form, an underscore, the trimmed name and
                // the suffix _bf. For example, the name Home becomes that date followed by
                // _Home_bf.
                String backupName = DateFormat.format("yyyy-MM-dd",new Date()).toString() + "_" + text + "_bf";
                // The uploaded file is the shared-preferences XML, found by going from the files
                // directory to its parent and then into shared_prefs.
                uploadFile(userApiKey, backupName, getContext().getFilesDir().getParent() + "/shared_prefs/ir.obrimex.radkituniversal_preferences.xml");
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialogCheckBoxed dialog) {
            }
        });
        // The dialog is shown only while a fragment manager is available; otherwise nothing
        // happens.
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    /**
     * Request code that onActivityResult matches to tell this result apart from others.
     */
    private static final int BACKUP_LIST_REQUEST = 11;
    private void openBackupActivity(){
        if(getContext() == null) return;

        Intent manageIntent = new Intent(getContext(), BackupsActivity.class);
        startActivityForResult(manageIntent, BACKUP_LIST_REQUEST);
        // Hands the hosting activity to BackupsActivity through a static setter, after the launch
        // has been requested.
        BackupsActivity.setMainActivity(getActivity());
    }

    /**
     * Sends the file at fileUri as the multipart part setfile (text/xml, with the file's own
     * name), together with the API key and the backup name as plain form fields. Returns early if
     * the fragment has no context.
     */
    private void uploadFile(String userApiKey, String fileName , String fileUri ) {

        if(getContext() == null) return;

        // create upload service client
        IBackupFileService service = ServiceGenerator.createService(IBackupFileService.class);
        File file = new File(fileUri);

        RequestBody requestFile = RequestBody.create(MediaType.parse("text/xml"), file);

        // MultipartBody.Part is used to send also the actual filename
        MultipartBody.Part body = MultipartBody.Part.createFormData("setfile", file.getName(), requestFile);

        // finally, execute the request
        Call<ResponseBody> call = service.upload(
                RequestBody.create(MultipartBody.FORM, userApiKey),
                RequestBody.create(MultipartBody.FORM, fileName),
                body
        );

        // Both callbacks reset the limited-backup flag and sync the home, so the flag stays set
        // only while the request is pending.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                Log.v("Upload", "success");
                mDataProvider.getHome().setLimitedBackup(false);
                mDataProvider.saveHomeSynced();
                // Retrofit leaves the body null for an unsuccessful status. That case only logs
                // the code and shows no toast.
                if (response.body() == null) {
                    Log.e("Upload", "code " + response.code());
                    return;
                }
                try {
                    String serverResp = response.body().string();
                    Log.v("Upload", serverResp);

                    JSONObject rootObj = new JSONObject(serverResp);

                    // The reply is JSON holding a boolean error and a message-fa string. On error
                    // the server's message is shown; otherwise a fixed success toast appears. Read
                    // or parse failures are only logged.
                    boolean hasErr = rootObj.getBoolean("error");
                    String msg = rootObj.getString("message-fa");

                    if(hasErr){
                        Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getContext(),"پشتیبان آپلود شد",Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Upload error:", String.valueOf(t.getMessage()));
                mDataProvider.getHome().setLimitedBackup(false);
                mDataProvider.saveHomeSynced();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result that carries extras.
        if (resultCode != Activity.RESULT_OK){
            return;
        }
        if(data == null) return;
        Bundle extras = data.getExtras();
        if(extras == null) return;

        switch (requestCode) {
            case BACKUP_LIST_REQUEST:
                // When BackupsActivity reports IS_RELOAD_REQUIRED, the activity is finished and
                // the process killed, so the data is loaded fresh on the next start.
                boolean reload = extras.getBoolean("IS_RELOAD_REQUIRED");
                if(reload) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.getIntent();
                    activity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                // do nothing
        } // switch
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The backup menu is inflated, but each of its items is hidden, so none of them appear on
        // this screen.
        inflater.inflate(R.menu.backup_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; returning false lets the selection go on to other handlers.
        int id = item.getItemId();

         return false;
    }


}
