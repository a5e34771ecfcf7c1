/*
 * Shows the home's saved devices in a list and drives them: each row action sends a command
 * through the ConnectionService singleton, opens a dialog, or calls the push-notification web
 * service. Device replies arrive as broadcasts with the actions ir.obrimex.mqtt.data and
 * ir.obrimex.tcp.data. The inner DataReceiver is registered in onResume and unregistered in
 * onPause. It finds the device by serial, reads a type byte and routes the payload to a handler,
 * which updates and saves the device, refreshes the adapter or feeds an open dialog. Dialogs that
 * expect replies are kept in fields so the receiver can reach them, and isListeningForTimeResponse
 * decides how a time reply is treated. Between onStart and onStop a broadcast discovery client
 * runs on a background task and merges advertised devices into the same list on the UI thread,
 * restarting the connection service when connection details change.
 */
package ir.obrimex.radkituniversal.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralterel.sdk.RalterelClient;

import ir.obrimex.radkituniversal.MainActivity;
import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.EsptouchActivity;
import ir.obrimex.radkituniversal.adapters.DeviceViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.DeviceInputsNotificationDialog;
import ir.obrimex.radkituniversal.dialogs.DeviceInputsNotificationRemoteDialog;
import ir.obrimex.radkituniversal.dialogs.DeviceInputsSettingDialog;
import ir.obrimex.radkituniversal.dialogs.DeviceInputsStatusDialog;
import ir.obrimex.radkituniversal.dialogs.NetworkAddressDialog;
import ir.obrimex.radkituniversal.dialogs.NetworkSsidPassDialog;
import ir.obrimex.radkituniversal.dialogs.RemoteLearnDialog;
import ir.obrimex.radkituniversal.dialogs.ScenarioInputNumberRemoteDialog;
import ir.obrimex.radkituniversal.dialogs.SelectDeviceDialog;
import ir.obrimex.radkituniversal.dialogs.SetupTimeDialog;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.BroadcastDiscoveryClient;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.io.http.IPushNotificationService;
import ir.obrimex.radkituniversal.io.http.ServiceGeneratorVPS;
import ir.obrimex.radkituniversal.model.Notification;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceIpMode;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.utils.Constants;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DevicesFragment extends Fragment {

    /**
     * Log tag, also used as the fragment tag when the scenario learn dialog is shown.
     */
    private static final String TAG = "DevicesFragment";
    /**
     * Created on the background discovery task in runDiscovery and stopped in onStop; stays null
     * until the first discovery run has built it.
     */
    private BroadcastDiscoveryClient mDiscoveryClient;

    /**
     * Runs on the main thread for each matching broadcast while the fragment is resumed. It drops
     * intents with no action, no known device or no data, then routes by type byte. Handlers take
     * the payload start index as a parameter, so one handler serves both frame layouts.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The handle extra carries a serial number; replies for a device not in the home are
            // dropped before any payload is read.
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if (device == null) {
                return;
            }

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null) {
                return;
            }
            // The byte after the header selects the response type
            if (action.equals("ir.obrimex.mqtt.data")) {
                // MQTT frames start with two token bytes, then the type byte at index 2, with the
                // payload from index 3. Frames too short for that header, or whose token bytes
                // don't match, are ignored. Example: [t4, t5, 7, 1, 23] with matching token bytes
                // goes to handleLockStatus with start 3.
                if (hasBytes(data, 0, 3) && checkMqttToken(device, data, 0)) {
                    if (data[2] == 7) {
                        handleLockStatus(device, data, 3);
                    } else if (data[2] == 5) {
                        handleUpdateStatus(device, data, 3);
                    } else if (data[2] == 10) {
                        handleInputsSetting(device, data, 3);
                    } else if (data[2] == 11) {
                        handleInputsStatus(device, data, 3);
                    } else if (data[2] == 8) {
                        handleScenarioEvent(device, data, 3);
                    } else if (data[2] == 12) {
                        handleNetworkConnect(device, data, 3);
                    } else if (data[2] == 9) {
                        handleSetupTime(device, data, 3);
                    }
                }
            } else if (action.equals("ir.obrimex.tcp.data")) {
                // TCP frames carry no token: the type byte is at index 0 and the payload begins at
                // 1, so the same type codes reach the same handlers with start 1 instead of 3.
                if (!hasBytes(data, 0, 1)) {
                    return;
                }
                if (data[0] == 7) {
                    handleLockStatus(device, data, 1);
                } else if (data[0] == 5) {
                    handleUpdateStatus(device, data, 1);
                } else if (data[0] == 10) {
                    handleInputsSetting(device, data, 1);
                } else if (data[0] == 11) {
                    handleInputsStatus(device, data, 1);
                } else if (data[0] == 8) {
                    handleScenarioEvent(device, data, 1);
                } else if (data[0] == 12) {
                    handleNetworkConnect(device, data, 1);
                } else if (data[0] == 9) {
                    handleSetupTime(device, data, 1);
                }
            }

            // Logged for every frame of a known device that carries data, whether or not a handler
            // matched its type.
            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Resolves the serial against the home held by DataProvider; a null result makes onReceive
         * drop the frame.
         */
        private ObrimexDevice getDevice(String deviceHandle) {
            return mDataProvider.getHome().getDeviceBySerial(deviceHandle);
        }

        /**
         * True when data holds count bytes from start onward; every handler checks its payload
         * length with it before indexing. Example: a 5-byte TCP frame passes hasBytes(data, 1, 4)
         * but fails hasBytes(data, 1, 6).
         */
        private boolean hasBytes(byte[] data, int start, int count) {
            return data.length >= start + count;
        }

        /**
         * Compares the first two frame bytes with bytes 4 and 5 of the device's internet token.
         * For a BUS device the token of its bus master, found through getBusMasterDeviceSerial, is
         * used instead, so that device's frames must carry the master's token bytes.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] data, int start) {
            byte[] token = device.getInternetToken().getBytes();
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice parentDevice = mDataProvider.getHome()
                        .getDeviceBySerial(device.getBusMasterDeviceSerial());
                token = parentDevice.getInternetToken().getBytes();
            }
            return data[start + 0] == token[4] && data[start + 1] == token[5];
        }

        /**
         * The payload is two bytes, lock state then firmware version. Only the value 1 marks the
         * device locked; any other value unlocks it. The row is redrawn and the home saved.
         */
        private void handleLockStatus(ObrimexDevice device, byte[] data, int start) {
            if (!hasBytes(data, start, 2)) {
                return;
            }
            byte lockStatus = data[start + 0];
            byte firmwareVersion = data[start + 1];

            device.setLocked(lockStatus == 1);
            device.setFirmwareVersion(firmwareVersion);

            mAdapter.notifyDevice(device);
            mDataProvider.saveHome();
        }

        /**
         * Handles the reply to the update command sent by onUpdate; the payload is not read. On
         * any such reply the device's server address and port are replaced with the fixed host and
         * the MQTT TLS port constant, then saved.
         */
        private void handleUpdateStatus(ObrimexDevice device, byte[] data, int start) {
            makeToast("بروزرسانی با موفقیت انجام شد");

            device.setServerAddress("s1.devices.example");
            device.setPortNumber(Constants.PREF_MQTT_TLS_PORT);

            mAdapter.notifyDevice(device);
            mDataProvider.saveHome();
        }

        /**
         * Four setting bytes are copied and pushed into the inputs-setting dialog if one has been
         * opened; without a dialog the reply is dropped.
         */
        private void handleInputsSetting(ObrimexDevice device, byte[] data, int start) {
            if (!hasBytes(data, start, 4)) {
                return;
            }
            byte[] settingValues = new byte[]{0, 0, 0, 0};
            System.arraycopy(data, start + 0, settingValues, 0, 4);
            if (mDeviceInputsSettingDialog != null) {
                mDeviceInputsSettingDialog.updateView(settingValues);
            }
        }

        /**
         * Two status bytes go to the inputs-status dialog opened by onInputsStatus, in the same
         * way handleInputsSetting feeds its dialog.
         */
        private void handleInputsStatus(ObrimexDevice device, byte[] data, int start) {
            if (!hasBytes(data, start, 2)) {
                return;
            }
            byte[] statusValues = new byte[]{0, 0};
            System.arraycopy(data, start + 0, statusValues, 0, 2);
            if (mDeviceInputsStatusDialog != null) {
                mDeviceInputsStatusDialog.updateView(statusValues);
            }
        }

        /**
         * Handles the reply to a scenario assignment made in onScenarioEvent. It closes the
         * waiting learn dialog and shows the scenario number taken from the payload, not the
         * number that was requested.
         */
        private void handleScenarioEvent(ObrimexDevice device, byte[] data, int start) {
            if (!hasBytes(data, start, 1)) {
                return;
            }
            byte scenarioNumber = data[start + 0];

            if (mLearnDialog != null) {
                mLearnDialog.dismiss();
            }

            String successMessage = "به سناریو خارجی " + scenarioNumber + " اختصاص یافت";
            Toast.makeText(getContext(), successMessage, Toast.LENGTH_LONG).show();
        }

        /**
         * Code 12 has two reply shapes. A frame longer than four bytes that also holds four
         * payload bytes carries the device's local IPv4 address; anything shorter only
         * acknowledges the connect command.
         */
        private void handleNetworkConnect(ObrimexDevice device, byte[] data, int start) {
            if (data.length > 4 && hasBytes(data, start, 4)) {
                // received ip
                String localIP = (data[start + 0] & 0xFF) + "." +
                        (data[start + 1] & 0xFF) + "." +
                        (data[start + 2] & 0xFF) + "." +
                        (data[start + 3] & 0xFF);
                // The string was built by masking each byte with 0xFF because Java bytes are
                // signed: a raw -64 becomes 192, so the TCP frame [12, -64, -88, 1, 20] yields
                // 192.168.1.20.
                device.setLocalIP(localIP);
                mDataProvider.saveHome();
                Toast.makeText(getContext(), getString(R.string.local_ip_updated), Toast.LENGTH_LONG).show();
            } else {
                // acknowledge of command
                Toast.makeText(getContext(), getString(R.string.network_connect_received), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * When no time request is pending, the reply only produces a toast. Once onSetupTime has
         * set the flag, a reply with six payload bytes clears the flag and opens SetupTimeDialog
         * prefilled with those bytes. A shorter reply leaves the flag set.
         */
        private void handleSetupTime(ObrimexDevice device, byte[] data, int start) {
            if (!isListeningForTimeResponse) {
                Toast.makeText(getContext(), getString(R.string.time_setup_updated), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasBytes(data, start, 6)) {
                return;
            }
            // Cleared before the dialog is shown, so a second reply becomes a toast rather than
            // another dialog.
            isListeningForTimeResponse = false;
            SetupTimeDialog dialog = SetupTimeDialog.newInstance(data[start], data[start + 1], data[start + 2],
                    data[start + 3], data[start + 4], data[start + 5]);
            dialog.setDialogListener(new SetupTimeDialog.SimpleDialogListener() {
                @Override
                public void onDialogPositiveClick(SetupTimeDialog dialog) {
                    // The dialog's timezone index counts half hours up from -12, and the device
                    // gets the offset in quarter hours. Example: index 31 gives -12 + 15.5 = 3.5
                    // hours and code 14; index 0 gives -12 and code -48.
                    double timezone = -12 + (0.5 * dialog.getTimezone());
                    int timezoneCode = (int) (timezone * 4.0);
                    int isDST = dialog.getDST();
                    int day = dialog.getDay();
                    int hour = dialog.getHour();
                    int min = dialog.getMinute();
                    int sec = dialog.getSecond();
                    ConnectionService connectionService = ConnectionService.getInstance();
                    // Sent to the device that answered, carrying the edited values. The flag is
                    // already false, so the device's reply to this command only produces the
                    // toast.
                    connectionService.send(device,
                            CommandFactory.makeSetupTime("xxxyyy",
                                    timezoneCode, isDST, day, hour, min, sec));
                }

                @Override
                public void onDialogNegativeClick(SetupTimeDialog dialog) {
                }
            });
            dialog.show(getParentFragmentManager(), "SetupTimeDialog");
        }
    }

    /**
     * Sends a status request to each device that is not on a bus. Returns early when the fragment
     * is detached or the connection service has not been created yet. Replies come back through
     * DataReceiver.
     */
    public void requestLockStatus() {
        if (getActivity() == null) {
            return;
        }
        if (ConnectionService.getInstance() == null) {
            return;
        }
        for (ObrimexDevice device : mDevices) {
            // Bus devices are skipped; only devices with their own connection are asked.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                continue;
            }
            ConnectionService connectionService = ConnectionService.getInstance();
            connectionService.send(device,
                    CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_PARAMETERS));
        }
    }

    /**
     * Runs runDiscovery off the main thread; the discovery listener hands results back with
     * runOnUiThread.
     */
    private class DiscoveryTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object[] params) {
            runDiscovery();
            return null;
        }
    }

    /**
     * Cast once in onCreate. onPause unregisters the receiver through it, and discovery uses it to
     * start the connection service.
     */
    private MainActivity mActivity;
    /**
     * One instance for the fragment's life, registered in onResume and unregistered in onPause, so
     * broadcasts are handled only while the fragment is resumed.
     */
    private DataReceiver mDataReceiver;

    private DeviceViewAdapter mAdapter;
    /**
     * The same list object is handed to the adapter, so every add or remove here must be followed
     * by the matching adapter notification on the main thread.
     */
    private List<ObrimexDevice> mDevices;

    private DataProvider mDataProvider;

    /**
     * These dialogs are kept in fields so the DataReceiver handlers can reach the one last opened;
     * each is replaced when its row action opens a new one.
     */
    private DeviceInputsStatusDialog mDeviceInputsStatusDialog;
    private DeviceInputsSettingDialog mDeviceInputsSettingDialog;
    private DeviceInputsNotificationDialog mDeviceInputsNotificationDialog;
    private DeviceInputsNotificationRemoteDialog mDeviceInputsNotificationRemoteDialog;
    private RemoteLearnDialog mLearnDialog;

    /**
     * Set by onSetupTime and cleared by handleSetupTime when a full time reply arrives; it decides
     * whether a time reply opens the editing dialog or only shows a toast.
     */
    private boolean isListeningForTimeResponse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);

        // The hosting activity must be a MainActivity, or this cast throws ClassCastException.
        mActivity = (MainActivity) getActivity();
        mDataReceiver = new DataReceiver();

        mDataProvider = DataProvider.getInstance(getContext());
        // Loaded once per fragment instance; discovery and removal change this list directly.
        mDevices = mDataProvider.getHome().getAllDevices();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_devices);
        // Lets RecyclerView skip measuring the list itself again when only item contents change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // One listener serves every row; each callback gets the row's device and its adapter
        // position.
        DeviceViewAdapter.DeviceManipulationListener listener = new DeviceViewAdapter.DeviceManipulationListener() {
            @Override
            public void onLock(ObrimexDevice device, int pos) {

                // Both the lock command and the delayed status request run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ConnectionService.getInstance() == null) {
                            return;
                        }
                        ConnectionService connectionService = ConnectionService.getInstance();
                        // Asks for the opposite of the cached lock state. The cache changes only
                        // when a lock-status reply arrives, not here.
                        connectionService.send(device,
                                CommandFactory.makeLock("xxxyyy", !device.isLocked()));

                        // Request for updated status after sent command:
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Half a second later the status is requested again, so
                            // handleLockStatus can refresh the row. The service is checked again
                            // because it can be null by then.
                            if (ConnectionService.getInstance() == null) return;
                            ConnectionService.getInstance().send(device,
                                    CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_PARAMETERS));
                        }, 500);
                    }
                });

            }

            @Override
            public void onSelectBusMaster(ObrimexDevice device, int pos) {
                // Stores the chosen serial as this device's bus master, which checkMqttToken then
                // uses to validate this device's frames. Nothing is sent to the device.
                SelectDeviceDialog dialog = SelectDeviceDialog.newInstance();
                dialog.setDialogListener(new SelectDeviceDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SelectDeviceDialog dialog) {
                        String serialNumber = dialog.getSelectedDeviceSerial();
                        device.setBusMasterDeviceSerial(serialNumber);
                        mDataProvider.saveHome();
                    }

                    @Override
                    public void onDialogNegativeClick(SelectDeviceDialog dialog) {
                    }
                });
                dialog.show(getParentFragmentManager(), "SelectDeviceDialog");
            }

            @Override
            public void onRemove(ObrimexDevice device, int pos) {

                // Removal happens only after the user confirms.
                new AlertDialog.Builder(getContext())
                        .setTitle("اخطار")
                        .setMessage("آیا از حذف دستگاه اطمینان دارید؟")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The list is changed first. The adapter is then told about the
                                // removed position and the rows that shifted after it. Finally the
                                // home is saved and the connection service restarted.
                                mDevices.remove(device);
                                mAdapter.notifyItemRemoved(pos);
                                mAdapter.notifyItemRangeChanged(pos, mDevices.size());
                                mDataProvider.saveHome();
                                ConnectionService.getInstance().restartService();
                            }})
                        .setNegativeButton(R.string.no, null).show();

            }

            @Override
            public void onUpdate(ObrimexDevice device, int pos) {
                if (ConnectionService.getInstance() == null) {
                    return;
                }
                ConnectionService connectionService = ConnectionService.getInstance();
                // Sends the current firmware version with the server host and port; a code-5 reply
                // then runs handleUpdateStatus.
                connectionService.send(device,
                        CommandFactory.makeDeviceUpdate("xxxyyy",
                                device.getFirmwareVersion(), "s1.devices.example", 12199));
            }

            @Override
            public void onInputsStatus(final ObrimexDevice device, int pos) {
                if (ConnectionService.getInstance() == null) {
                    return;
                }
                // Stored in the field before showing, so handleInputsStatus can feed this dialog
                // its replies.
                mDeviceInputsStatusDialog = DeviceInputsStatusDialog
                        .newInstance(device.getInputNames());
                mDeviceInputsStatusDialog.setDialogListener(new DeviceInputsStatusDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogReady(DeviceInputsStatusDialog dialog) {
                        // Dialog is ready to receive data. ask for first data

                        ConnectionService connectionService = ConnectionService.getInstance();
                        // The two-byte reply is routed by handleInputsStatus into this dialog's
                        // updateView.
                        connectionService.send(device,
                                CommandFactory.makeGetDeviceInputStatus("xxxyyy"));

                        // to receive data from TCP client, we should call :
                        // dialog.updateView(byte[])
                    }

                    @Override
                    public void onInputNameClicked(final DeviceInputsStatusDialog dialog, final int itemNo) {
                        // itemNo is one-based: item 1 edits inputNames[0].
                        SimpleTextDialog textDialog = SimpleTextDialog
                                .newInstance(device.getInputNames()[itemNo - 1], "نام ورودی");
                        textDialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
                            @Override
                            public void onDialogPositiveClick(SimpleTextDialog nameDialog) {
                                String input = nameDialog.getText().trim();
                                // A blank or whitespace-only name leaves the stored name
                                // unchanged.
                                if (input.isEmpty()) {
                                    return;
                                }
                                String[] inputNames = device.getInputNames();
                                // The edited array is written back to the device and saved, then
                                // pushed into the open status dialog so its labels change at once.
                                inputNames[itemNo - 1] = input;
                                device.setInputNames(inputNames);
                                mDataProvider.saveHome();
                                dialog.updateInputNames(inputNames);
                            }

                            @Override
                            public void onDialogNegativeClick(SimpleTextDialog nameDialog) {
                            }
                        });
                        textDialog.show(getParentFragmentManager(), "SimpleTextDialog");
                    }

                    @Override
                    public void onDialogPositiveClick(DeviceInputsStatusDialog dialog) {
                    }

                    @Override
                    public void onDialogNegativeClick(DeviceInputsStatusDialog dialog) {
                    }
                });
                mDeviceInputsStatusDialog.show(getParentFragmentManager(), "DeviceInputsStatusDialog");
            }

            @Override
            public void onInputsSettings(final ObrimexDevice device, int pos) {
                if (ConnectionService.getInstance() == null) {
                    return;
                }
                // Stored in the field so handleInputsSetting can push the four setting bytes into
                // it.
                mDeviceInputsSettingDialog = DeviceInputsSettingDialog.newInstance();
                mDeviceInputsSettingDialog.setDialogListener(new DeviceInputsSettingDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DeviceInputsSettingDialog dialog) {
                    }

                    @Override
                    public void onDialogNegativeClick(DeviceInputsSettingDialog dialog) {
                    }

                    @Override
                    public void onInputChanged(DeviceInputsSettingDialog dialog, byte itemNo, byte isActive) {

                        if (ConnectionService.getInstance() == null) {
                            return;
                        }
                        ConnectionService connectionService = ConnectionService.getInstance();
                        // Each toggle in the dialog is sent straight to the device with its item
                        // number and active flag.
                        connectionService.send(device,
                                CommandFactory.makeDeviceInputSetting("xxxyyy", itemNo, isActive));
                    }
                });
                mDeviceInputsSettingDialog.show(getParentFragmentManager(), "DeviceInputsSettingDialog");

                // ask for initial data
                ConnectionService connectionService = ConnectionService.getInstance();
                // Sent right after show; the four-byte reply reaches the dialog through
                // handleInputsSetting.
                connectionService.send(device,
                        CommandFactory.makeDeviceInputSetting("xxxyyy", (byte) 0, (byte) 0));

                // to receive data from TCP client, we should call :
                // dialog.updateView(byte[])
            }

            @Override
            public void onNotification(final ObrimexDevice device, int pos) {
                // A blank API key means the user is not signed in, so no request is made.
                String api_key = Settings.getUserApiKey(getContext());
                if (api_key.trim().isEmpty()) {
                    Toast.makeText(getContext(), "لطفا وارد حساب کاربری خود شوید",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                final IPushNotificationService service = ServiceGeneratorVPS.createService(
                        IPushNotificationService.class);
                // Loads the device's saved notification settings from the server by serial and API
                // key. Retrofit runs the callback asynchronously, on the main thread on Android,
                // so dialogs can be shown from it.
                Call<ResponseBody> call = service.getNotification(device.getSerialNumber(), api_key);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {

                            // These defaults are used when the server answers with an error: no
                            // inputs selected, no names, and both push channels off. The dialog
                            // still opens with them.
                            int status = 0;
                            ArrayList<String> inputNames = null;
                            boolean enableInternetPush = false, enableSmsPush = false;

                            if (response.isSuccessful()) {

                                String jsonString = response.body().string();

                                JSONObject object = new JSONObject(jsonString);
                                status = object.getInt("selected_inputs");
                                // input_names holds a JSON array encoded as a string, so it is
                                // read with getString and parsed a second time.
                                JSONArray array = new JSONArray(object.getString("input_names"));
                                enableInternetPush = object.getBoolean("enable_push");
                                enableSmsPush = object.getBoolean("enable_sms");
                                inputNames = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    inputNames.add(array.getString(i));
                                }

                            } else {
                                Log.e(TAG, "onResponse get notification: " + response.code());
                            }

                            // UniversalRemote devices get the remote variant of the notification
                            // dialog; all other device types get the standard one.
                            if (device.getDeviceType() == ObrimexDeviceType.UniversalRemote) {
                                dialogNotifyRemote(device, status, inputNames, service, enableInternetPush, enableSmsPush);
                            } else {
                                dialogNotify(device, status, inputNames, service, enableInternetPush, enableSmsPush);
                            }


                        } catch (Exception e) {
                            // Any parse error or missing key ends up here, and no dialog is shown.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure is only logged; the user sees no dialog and no
                        // message.
                        Log.e("Get Notification Error:", String.valueOf(t.getMessage()));
                    }
                });
            }

            @Override
            public void onNetwork(ObrimexDevice device, int pos) {
                // Prefills the dialog with the stored mode as the string static or auto, the
                // remote IP as text, and the remote port.
                NetworkAddressDialog dialog = NetworkAddressDialog.newInstance(
                        device.getIpMode() == ObrimexDeviceIpMode.STATIC ? "static" : "auto",
                        device.getRemoteIp().getHostAddress(),
                        device.getRemotePort());
                dialog.setDialogListener(new NetworkAddressDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(NetworkAddressDialog dialog) {
                        String ipMode = dialog.getIpMode();
                        String ipAddress = dialog.getIpAddress();
                        int ipPort = dialog.getIpPort();
                        // Any mode other than static is stored as AUTOMATIC. Only local storage
                        // and the row change; no command is sent to the device.
                        device.setIpMode(ipMode.equals("static") ?
                                ObrimexDeviceIpMode.STATIC :
                                ObrimexDeviceIpMode.AUTOMATIC);
                        device.setRemoteIp(ipAddress);
                        device.setRemotePort(ipPort);
                        mDataProvider.saveHome();
                        mAdapter.notifyDevice(device);
                    }

                    @Override
                    public void onDialogNegativeClick(NetworkAddressDialog dialog) {
                    }
                });
                dialog.show(getParentFragmentManager(), "NetworkAddressDialog");
            }

            @Override
            public void onConnectNetwork(ObrimexDevice device, int pos) {
                NetworkSsidPassDialog dialog = NetworkSsidPassDialog.newInstance();
                dialog.setDialogListener(new NetworkSsidPassDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(NetworkSsidPassDialog dialog) {
                        // The SSID and password go to the device in a network-connect command; the
                        // code-12 reply is handled by handleNetworkConnect.
                        String ssid = dialog.getSSID();
                        String pass = dialog.getPass();
                        ConnectionService connectionService = ConnectionService.getInstance();
                        connectionService.send(device,
                                CommandFactory.makeNetworkConnect("xxxyyy", ssid, pass));
                    }

                    @Override
                    public void onDialogNegativeClick(NetworkSsidPassDialog dialog) {
                    }
                });
                dialog.show(getParentFragmentManager(), "NetworkSsidPassDialog");
            }

            @Override
            public void onScenarioEvent(ObrimexDevice device, int pos) {
                ScenarioInputNumberRemoteDialog dialog =
                        ScenarioInputNumberRemoteDialog.newInstance(
                                "انتخاب سناریو", 1);
                dialog.setDialogListener(new ScenarioInputNumberRemoteDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(ScenarioInputNumberRemoteDialog dialog) {
                        // After the chosen number is sent, a learn dialog waits for the device's
                        // code-8 reply, which dismisses it in handleScenarioEvent.
                        int scenarioNumber = dialog.getValue();
                        ConnectionService connectionService = ConnectionService.getInstance();
                        connectionService.send(device,
                                CommandFactory.makeEventScenarioRemote("xxxyyy", scenarioNumber));

                        // Kept in mLearnDialog so handleScenarioEvent can close it.
                        mLearnDialog = RemoteLearnDialog.newInstance("NA", true);

                        mLearnDialog.setDialogListener(new RemoteLearnDialog.LearningRemoteDialogListener() {
                            @Override
                            public void onDialogNegativeClick(RemoteLearnDialog dialog) {
                                // Cancel closes the dialog and tells the device to stop learning
                                // with the MISC_LEARN_CANCEL command.
                                dialog.dismiss();
                                ConnectionService.getInstance().send(
                                        device,
                                        CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_LEARN_CANCEL));
                            }

                            @Override
                            public void onDialogLearnClick(RemoteLearnDialog dialog) {
                            }
                        });
                        mLearnDialog.show(getParentFragmentManager(), TAG);

                        // The delayed dismiss captures this instance, so an older timer cannot
                        // close a newer learn dialog stored in mLearnDialog. After 15 seconds the
                        // wait ends even without a reply, and dismissAllowingStateLoss avoids an
                        // exception if the activity state has already been saved.
                        final RemoteLearnDialog shownLearnDialog = mLearnDialog;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            shownLearnDialog.dismissAllowingStateLoss();
                        }, 15000);
                    }

                    @Override
                    public void onDialogNegativeClick(ScenarioInputNumberRemoteDialog dialog) {
                    }
                });
                dialog.show(getParentFragmentManager(), DevicesFragment.this.getTag());
            }

            @Override
            public void onUpdateLocalIp(ObrimexDevice device, int pos) {
                // Asks the device for its local IP; handleNetworkConnect stores the reply if it
                // carries four address bytes.
                ConnectionService connectionService = ConnectionService.getInstance();
                connectionService.send(device,
                        CommandFactory.makeUpdateLocalIpRequest("xxxyyy"));
            }

            @Override
            public void onSetupTime(ObrimexDevice device, int pos) {
                // The flag is set before sending, so the reply opens SetupTimeDialog in
                // handleSetupTime instead of only showing a toast.
                isListeningForTimeResponse = true;
                ConnectionService connectionService = ConnectionService.getInstance();
                connectionService.send(device,
                        CommandFactory.makeSetupTime("xxxyyy", 60, 60, 60, 60, 60, 60));
            }
        };

        // The adapter shares mDevices with the fragment and receives the listener built above.
        mAdapter = new DeviceViewAdapter(getContext(), mDevices, listener);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Shows the notification settings dialog for a non-remote device. On confirm it builds a
     * Notification and posts it with the service that loaded the settings. The Notification holds
     * the user's API key, the app package name, the push token from RalterelClient, the device
     * serial and internet token, the selected inputs, the input names as a JSON array string, the
     * user's mobile number and both push flags.
     */
    private void dialogNotify(final ObrimexDevice device, int status, ArrayList<String> names, final IPushNotificationService service, boolean enableInternetPush, boolean enableSmsPush) {
        mDeviceInputsNotificationDialog = DeviceInputsNotificationDialog.newInstance(status, names, enableInternetPush, enableSmsPush);
        mDeviceInputsNotificationDialog.setDialogListener(new DeviceInputsNotificationDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(DeviceInputsNotificationDialog dialog) {
                // The dialog is dismissed before the request. Success shows nothing, and an HTTP
                // error is only logged.
                dialog.dismiss();
                int status = dialog.getSelectedInputs();
                Notification notification = new Notification(
                        Settings.getUserApiKey(getContext()),
                        getActivity().getApplicationContext().getPackageName(),
                        RalterelClient.getInstance().getSubscribedToken(),
                        device.getSerialNumber(),
                        device.getInternetToken(),
                        status, new JSONArray(dialog.getInputNames()).toString(),
                        Settings.getUserMobileNumber(getContext()),
                        dialog.getEnableInternetPush(),
                        dialog.getEnableSmsPush());

                Call<ResponseBody> call = service.createNotification(notification);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "onResponse create notification: " + response.code());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The toast needs a context, so it is skipped when the fragment was
                        // detached while the request was in flight.
                        if (getContext() != null) {
                            makeToast("ذخیره تنظیمات ناموفق بود");
                        }
                    }
                });

            }

            // Single toggles are not sent; only the selection read on confirm is posted.
            @Override
            public void onInputChanged(DeviceInputsNotificationDialog dialog, byte itemNo, byte isActive) {
            }

            @Override
            public void onDialogNegativeClick(DeviceInputsNotificationDialog dialog) {
            }
        });
        mDeviceInputsNotificationDialog.show(getParentFragmentManager(), "DeviceInputsNotificationDialog");
    }

    /**
     * Follows the same flow as dialogNotify, using the remote dialog type for UniversalRemote
     * devices and its own fragment tag.
     */
    private void dialogNotifyRemote(final ObrimexDevice device, int status, ArrayList<String> names, final IPushNotificationService service, boolean enableInternetPush, boolean enableSmsPush) {
        mDeviceInputsNotificationRemoteDialog = DeviceInputsNotificationRemoteDialog.newInstance(status, names, enableInternetPush, enableSmsPush);
        mDeviceInputsNotificationRemoteDialog.setDialogListener(new DeviceInputsNotificationRemoteDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(DeviceInputsNotificationRemoteDialog dialog) {
                dialog.dismiss();
                int status = dialog.getSelectedInputs();
                Notification notification = new Notification(
                        Settings.getUserApiKey(getContext()),
                        getActivity().getApplicationContext().getPackageName(),
                        RalterelClient.getInstance().getSubscribedToken(),
                        device.getSerialNumber(),
                        device.getInternetToken(),
                        status, new JSONArray(dialog.getInputNames()).toString(),
                        Settings.getUserMobileNumber(getContext()),
                        dialog.getEnableInternetPush(),
                        dialog.getEnableSmsPush());

                Call<ResponseBody> call = service.createNotification(notification);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "onResponse create notification: " + response.code());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (getContext() != null) {
                            makeToast("ذخیره تنظیمات ناموفق بود");
                        }
                    }
                });

            }

            @Override
            public void onInputChanged(DeviceInputsNotificationRemoteDialog dialog, byte itemNo, byte isActive) {
            }

            @Override
            public void onDialogNegativeClick(DeviceInputsNotificationRemoteDialog dialog) {
            }
        });
        mDeviceInputsNotificationRemoteDialog.show(getParentFragmentManager(), "DeviceInputsNotificationRDialog");
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new task is created on each start because an AsyncTask can execute only once; onStop
        // stops the client this task creates.
        DiscoveryTask discoveryTask = new DiscoveryTask();
        discoveryTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
            return;
        }
        // Starts the service when none exists yet; requestLockStatus below returns early while
        // getInstance is still null.
        if (ConnectionService.getInstance() == null) {
            ((MainActivity) getActivity()).startConnectionService();
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("ir.obrimex.mqtt.data");
        filter.addAction("ir.obrimex.tcp.data");
        // From Android 13 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mDataReceiver,
                    filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mDataReceiver, filter);
        }
        // Runs after registration so the status replies are caught.
        requestLockStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters through the activity saved in onCreate, matching the registration made on
        // getActivity in onResume.
        if (mActivity != null) {
            mActivity.unregisterReceiver(mDataReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the discovery client that the task created in onStart; the field is null if the
        // task has not built the client yet.
        if (mDiscoveryClient != null) {
            mDiscoveryClient.stop();
        }
    }

    /**
     * Redraws all rows; does nothing before onCreateView has created the adapter.
     */
    public void notifyDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared by the DataReceiver handlers and the notification callbacks.
     */
    public void makeToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Listens for device advertisements and merges each one into mDevices by serial number,
     * updating known devices in place and appending unknown ones. Both paths save the home and
     * start or restart the connection service when needed.
     */
    private void runDiscovery() {
        try {
            Inet4Address broadcastAddress =
                    (Inet4Address) Inet4Address.getByName("255.255.255.255");
            mDiscoveryClient = new BroadcastDiscoveryClient(broadcastAddress, "rad");
            mDiscoveryClient.setOnDeviceDiscoveredListener(
                    advertisement -> {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            ObrimexDevice incomingDevice = advertisement.getDevice();
                            String incomingSerialNumber = incomingDevice.getSerialNumber();
                            for (ObrimexDevice device : mDevices) {
                                // Devices are matched by serial number only.
                                if (device.getSerialNumber().equals(incomingSerialNumber)) {
                                    // Only changes to server address, port, user or password force
                                    // a connection restart. Firmware version and both tokens are
                                    // copied on every advertisement without one.
                                    boolean restartNecessary = false;
                                    // Update device properties:
                                    if (!device.getServerAddress()
                                            .equals(incomingDevice.getServerAddress())) {
                                        device.setServerAddress(incomingDevice.getServerAddress());
                                        restartNecessary = true;
                                    }
                                    if (device.getPortNumber() != incomingDevice.getPortNumber()) {
                                        device.setPortNumber(incomingDevice.getPortNumber());
                                        restartNecessary = true;
                                    }
                                    if (!device.getUser().equals(incomingDevice.getUser())) {
                                        device.setUser(incomingDevice.getUser());
                                        restartNecessary = true;
                                    }
                                    if (!device.getPass().equals(incomingDevice.getPass())) {
                                        device.setPass(incomingDevice.getPass());
                                        restartNecessary = true;
                                    }
                                    device.setFirmwareVersion(incomingDevice.getFirmwareVersion());
                                    device.setLocalToken(incomingDevice.getLocalToken());
                                    device.setInternetToken(incomingDevice.getInternetToken());

                                    // Save and return:
                                    mDataProvider.saveHome();
                                    // Starts the service if none exists; otherwise restarts the
                                    // running one.
                                    if (restartNecessary) {
                                        if (ConnectionService.getInstance() == null) {
                                            mActivity.startConnectionService();
                                        } else {
                                            ConnectionService.getInstance().restartService();
                                        }
                                    }
                                    // Returns from the UI runnable, skipping the add branch below.
                                    return;
                                }
                            }
                            // An unknown serial is appended at the end and announced to the
                            // adapter at its new last position. The home is then saved and the
                            // connection service started or restarted.
                            mDevices.add(advertisement.getDevice());
                            mAdapter.notifyItemInserted(mDevices.size() - 1);
                            mDataProvider.saveHome();
                            if (ConnectionService.getInstance() == null) {
                                mActivity.startConnectionService();
                            } else {
                                ConnectionService.getInstance().restartService();
                            }
                        });
                    }
            );
            // Runs on the discovery task's thread; onStop calls stop on this same client.
            mDiscoveryClient.run();
        } catch (UnknownHostException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Menu items appear only when admin view is enabled.
        if (Settings.isAdminViewEnabled(getContext())) {
            inflater.inflate(R.menu.scheduling_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // item_add opens EsptouchActivity; other ids return false so other handlers can process
        // them.
        if (id == R.id.item_add) {
            startActivity(new Intent(getContext(), EsptouchActivity.class));
            return true;
        } else {
            return false;
        }
    }
}
