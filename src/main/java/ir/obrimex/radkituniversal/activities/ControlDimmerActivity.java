/*
 * Shows and controls the dimmer outputs of one appliance chosen by room and appliance index, and
 * keeps their on-screen values in step with the hardware. Taps in the list reach
 * DimmerManipulation, which edits the shared DimmerInfo objects, sends control commands through
 * the running ConnectionService and marks rows pending. Status replies come back as broadcasts to
 * DataReceiver, which checks the sender and writes the reported levels back into the same
 * DimmerInfo objects. Adding, renaming and removing outputs save the home data through
 * DataProvider, and mPresentDeviceSerials is rebuilt after each add or remove so broadcasts are
 * filtered against the current outputs.
 */
package ir.obrimex.radkituniversal.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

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
import ir.obrimex.radkituniversal.adapters.DimmerControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class ControlDimmerActivity extends AppCompatActivity {

    // Log tag associated with this class.
    private final static String TAG = "ControlDimmerActivity";
    // Request code for returning from AddSwitchesActivity.
    private final static int ADD_OUTPUT_REQUEST = 1;

    // Bundle key for the room index.
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    // Bundle key for the appliance index.
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    // Receivers
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    /**
     * Both receivers are created in onCreate, registered in onResume and unregistered in onPause,
     * so they only run while the screen is in front.
     */
    private DataReceiver mDataReceiver;

    // List of all the dimmer outputs.
    private List<DimmerInfo> mOutputs;
    // Adapter associated with the outputs RecyclerView.
    private DimmerControlViewAdapter mAdapter;
    // Instance of DataProvider for saving and loading the Home object
    private DataProvider mDataProvider;
    // Activity context
    private Context mContext;
    // Serials of the devices that own the displayed outputs.
    private Set<String> mPresentDeviceSerials;

    /**
     * Wraps the base context so the ViewPump interceptors apply to views inflated by this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ViewPump is set up before setContentView so the font interceptor is in place when the
        // layout inflates.
        super.onCreate(savedInstanceState);

        // Initialize ViewPump.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Set the layout file:
        setContentView(R.layout.activity_control_switches);

        // Initialize ActionBar if available:
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Save the context:
        mContext = this;

        // Get access to the Home object through the DataProvider instance
        mDataProvider = DataProvider.getInstance(this);

        // Without extras there are no indices to look up, so the screen closes; finishing inside
        // onCreate skips onResume, where mOutputs would otherwise be read while still null.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        // A missing key reads as 0, so an intent without indices opens the first room and first
        // appliance.
        final int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        final int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);
        mPresentDeviceSerials = new HashSet<>();

        // Get a handle to the appliance given its index.
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);

        // Set the title of the activity:
        if (actionBar != null) {
            actionBar.setTitle(appliance.getName());
        }

        // The title is already set from the appliance, but only a Dimmer has outputs this screen
        // can drive, so any other appliance closes it.
        if (!(appliance instanceof Dimmer)) {
            finish();
            return;
        }

        Dimmer dimmer = (Dimmer) appliance;
        // Output values are reset before the list is taken, and fresh levels come from the status
        // request sent in onResume.
        dimmer.resetAllOutputValues();
        // mOutputs is the same list handed to the adapter below, and the receiver reads and
        // updates its elements.
        mOutputs = dimmer.getAllOutputs();
        updatePresentDevicesList();

        // Associate View Components to the corresponding variables:
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new DimmerControlViewAdapter(this, mOutputs, new DimmerManipulation());
        recyclerView.setAdapter(mAdapter);

        //Set background
        setupBackground();
    }

    /**
     * Picks the background by orientation; any value other than landscape, including an undefined
     * one, falls back to the portrait image.
     */
    private void setupBackground() {
        View rootView = findViewById(R.id.root_layout);
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                rootView.setBackgroundResource(R.drawable.back_10a_light_land);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                rootView.setBackgroundResource(R.drawable.back_10a_light);
                break;
        }
    }

    /**
     * Rebuilds the set of owning device serials from mOutputs; the set drops duplicates, so three
     * outputs on one device give a single entry and a single status request.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (DimmerInfo dimmerInfo : mOutputs) {
            mPresentDeviceSerials.add(dimmerInfo.getDeviceSerial());
        }
    }

    /**
     * Asks for a new output name and, on confirm, stores it on the DimmerInfo, saves the home and
     * redraws just that row.
     */
    private void renameSwitchDialog(final DimmerInfo _dimmerInfo, final int position) {
        SimpleTextDialog simpleTextDialog =
                SimpleTextDialog.newInstance("", getString(R.string.dialog_title_output_name));
        simpleTextDialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String newText = dialog.getText().trim();

                // A blank or whitespace-only entry trims to empty and leaves the old name
                // unchanged.
                if (newText.isEmpty()) return;

                _dimmerInfo.setOutputName(newText);

                // Update data file
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(position);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {
                // Nothing
            }
        });

        if (getFragmentManager() == null) return;
        simpleTextDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Opens the output picker for dimmer devices; its answer arrives in onActivityResult under
     * ADD_OUTPUT_REQUEST.
     */
    private void addOutput() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra(
                "DEVICE_TYPE_KEY",
                ObrimexDeviceType.Dimmer.toString());
        startActivityForResult(intent, ADD_OUTPUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or one that returned no data adds nothing.
        if (resultCode != RESULT_OK ||
                data == null) return;

        Bundle bundle = data.getExtras();

        if (bundle == null) return;

        if (requestCode == ADD_OUTPUT_REQUEST) {
            String deviceHandle = bundle.getString(
                    "ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES"
            );
            List<Integer> listOfSwitchNumbers = bundle.getIntegerArrayList(
                    "ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS"
            );

            // All chosen numbers share the one device handle returned by the picker.
            if (listOfSwitchNumbers == null ||
                    listOfSwitchNumbers.size() == 0) return;

            for (Integer switchNumber : listOfSwitchNumbers) {
                // Each picked number becomes a new output named "D" plus the number, so output 3
                // is added as "D3" on that device.
                DimmerInfo dimmerInfo = new DimmerInfo(switchNumber, "D" + switchNumber, deviceHandle);
                mAdapter.addOutput(dimmerInfo);
                // The serial set is refreshed per output so a newly added device is included in
                // later broadcast filtering and status requests.
                updatePresentDevicesList();
                // Update data file
                mDataProvider.saveHome();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connection events are routed to ConnectionStatusReceiver and data packets to
        // DataReceiver.
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("ir.obrimex.tcp.connected");
        intentFilter1.addAction("ir.obrimex.tcp.connect.failed");
        intentFilter1.addAction("ir.obrimex.tcp.disconnected");
        intentFilter1.addAction("ir.obrimex.mqtt.connected");
        intentFilter1.addAction("ir.obrimex.mqtt.device.connected");
        intentFilter1.addAction("ir.obrimex.mqtt.connect.failed");
        intentFilter1.addAction("ir.obrimex.mqtt.disconnected");
        // From API 33 the receivers are registered as not exported, so only broadcasts from inside
        // the app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mConnectionStatusReceiver, intentFilter1, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mConnectionStatusReceiver, intentFilter1);
        }

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("ir.obrimex.mqtt.data");
        intentFilter2.addAction("ir.obrimex.tcp.data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDataReceiver, intentFilter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDataReceiver, intentFilter2);
        }

        // With no outputs there is nothing to refresh; the receivers are still registered, which
        // keeps the unregister calls in onPause balanced.
        if (mOutputs.size() == 0) return;

        // When the service is not running it is started, and no status request is sent in this
        // pass; otherwise each device that owns a shown output is asked for its current status.
        if (ConnectionService.getInstance() == null) {
            // Service is not running, start it.
            Intent startServiceIntent = new Intent(this, ConnectionService.class);
            startService(startServiceIntent);
        } else {
            for (String deviceSerial : mPresentDeviceSerials) {
                ConnectionService.getInstance().send(
                        deviceSerial,
                        CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS)
                );
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so each pause and resume
        // cycle registers each receiver exactly once.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The add action appears only in admin view; returning true still shows the menu even when
        // it is empty.
        if (Settings.isAdminViewEnabled(this)) {
            inflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The add item is present only when admin view inflated it.
            case R.id.item_add:
                addOutput();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back button instead of rebuilding a parent activity.
        super.onBackPressed();
        return true;
    }

    /**
     * Receives row events from the adapter and turns them into data changes, saves or device
     * commands.
     */
    public class DimmerManipulation implements DimmerControlViewAdapter.DimmerManipulationListener {
        @Override
        public void onEdit(final DimmerInfo _dimmerInfo, final int position) {
            renameSwitchDialog(_dimmerInfo, position);
        }

        @Override
        public void onRemove(DimmerInfo _dimmerInfo, int position) {
            // The adapter removes the row, then the serial set is rebuilt so a device whose last
            // output went away is no longer asked for status or accepted in broadcasts.
            mAdapter.removeOutput(position);
            updatePresentDevicesList();
            // Update data file
            mDataProvider.saveHome();
        }

        @Override
        public void onClick(DimmerInfo _dimmerInfo, int position) {
        }

        @Override
        public void onSwitchOn(DimmerInfo _dimmerInfo, int position) {
            // Switching on sets the full 0 to 255 level of 255 before sending; switching off sends
            // 0.
            _dimmerInfo.setOutputValue(255);
            sendDimmerCommand(_dimmerInfo, position, true);
        }

        @Override
        public void onSwitchOff(DimmerInfo _dimmerInfo, int position) {
            _dimmerInfo.setOutputValue(0);
            sendDimmerCommand(_dimmerInfo, position, true);
        }

        @Override
        public void onChangeValue(final DimmerInfo _dimmerInfo, final int position) {

        }

        /**
         * The command is sent only when the slider is released, so dragging does not flood the
         * device with one command per step.
         */
        @Override
        public void onStopTrackingTouch(final DimmerInfo _dimmerInfo, final int position) {
            sendDimmerCommand(_dimmerInfo, position, true);
        }

        /**
         * Sends the output number and current value of one output to its device and marks the row
         * pending until a status reply updates it; with no running service nothing is sent and the
         * row keeps its old status.
         */
        private void sendDimmerCommand(final DimmerInfo _dimmerInfo, final int position, final boolean ack) {
            ConnectionService connectionService = ConnectionService.getInstance();
            if (connectionService == null) return;
            connectionService.send(
                    _dimmerInfo.getDeviceSerial(),
                    CommandFactory.makeDimmerControl(
                            "xxxyyy",
                            (byte) _dimmerInfo.getOutputNo(),
                            _dimmerInfo.getOutputValue(),
                            ack
                    )
            );
            _dimmerInfo.setOutputStatus(DimmerInfo.OutputStatus.PENDING);
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Registered for the connection actions but does nothing with them.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Parses status packets from either transport and writes the reported levels into the matching
     * outputs.
     */
    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Packets from an unknown device, or from one with no output on this screen, are
            // dropped here.
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));

            if (device == null) {
                return;
            }

            byte[] dataBytes = intent.getByteArrayExtra("DATA_BUNDLE_KEY");

            if (dataBytes == null) {
                return;
            }

            if (action.equals("ir.obrimex.mqtt.data")) {
                // An MQTT packet starts with two token bytes, then a status code at index 2, then
                // six levels at indices 3 to 8, so at least 9 bytes are needed.
                if (dataBytes.length >= 9 && checkMqttToken(device, dataBytes, 0)) {
                    byte statusCode = dataBytes[2];
                    // Only status codes 0x01 and 0x03 carry output levels; other packets are
                    // ignored.
                    if (statusCode == 0x01 || statusCode == 0x03) {
                        handleStatusCode(device, dataBytes, 3);
                    }
                }
            } else if (action.equals("ir.obrimex.tcp.data") && dataBytes.length >= 7) {
                byte statusCode = dataBytes[0];
                if (statusCode == 0x01 || statusCode == 0x03) {
                    handleStatusCode(device, dataBytes, 1);
                }
            }

            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Returns the home's device for the serial only if that serial is one of the devices
         * owning a shown output, otherwise null.
         */
        private ObrimexDevice getDevice(String serialNumber) {
            ObrimexDevice relatedDevice = mDataProvider.getHome().getDeviceBySerial(serialNumber);
            if (relatedDevice == null) {
                return null;
            }

            for (String deviceSerial : mPresentDeviceSerials) {
                if (deviceSerial.equals(relatedDevice.getSerialNumber())) {
                    return relatedDevice;
                }
            }

            return null;
        }

        /**
         * Collects the outputs on screen that belong to the given device, in list order.
         */
        private List<DimmerInfo> getDeviceOutputs(ObrimexDevice device) {
            List<DimmerInfo> outputs = new ArrayList<>();

            for (DimmerInfo dimmerInfo : mOutputs) {
                if (dimmerInfo.getDeviceSerial().equals(device.getSerialNumber())) {
                    outputs.add(dimmerInfo);
                }
            }

            return outputs;
        }

        /**
         * Accepts a packet when its two bytes at the offset equal bytes 4 and 5 of the device's
         * internet token; a device with no shown outputs fails at once.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] dataBytes, int offset) {
            List<DimmerInfo> relatedOutputs = getDeviceOutputs(device);

            if (relatedOutputs.size() == 0) {
                return false;
            }

            byte[] internetToken = device.getInternetToken().getBytes();

            // A bus device does not use its own token; the check uses its bus master's token, and
            // fails if that master is not in the home.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice busMaster = mDataProvider.getHome()
                        .getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (busMaster == null) {
                    return false;
                }
                internetToken = busMaster.getInternetToken().getBytes();
            }

            // Tokens shorter than six bytes cannot supply bytes 4 and 5, so they reject the packet
            // instead of indexing past the end.
            if (internetToken.length < 6 || dataBytes.length < offset + 2) {
                return false;
            }

            return dataBytes[offset] == internetToken[4] && dataBytes[offset + 1] == internetToken[5];
        }

        private DimmerInfo findOutputByNumber(int outputNo, List<DimmerInfo> deviceOutputs) {
            for (DimmerInfo dimmerInfo : deviceOutputs) {
                if (dimmerInfo.getOutputNo() == outputNo) {
                    return dimmerInfo;
                }
            }
            return null;
        }

        /**
         * Reads six consecutive level bytes from the offset and maps them in order to output
         * numbers 1 to 6 of the device.
         */
        private void handleStatusCode(ObrimexDevice device,
                                      byte[] dataBytes,
                                      int offset) {
            List<DimmerInfo> relatedOutputs = getDeviceOutputs(device);

            if (relatedOutputs.size() == 0) return;

            for (int i = 0; i < 6; i++) {
                // Masking with 0xFF reads the byte as 0 to 255, so 0xC8 gives 200 rather than -56.
                int outputValue = dataBytes[offset++] & 0xFF;

                // A reported output with no matching shown output is skipped, and offset still
                // advances so later bytes stay aligned.
                DimmerInfo dimmerInfo = findOutputByNumber(i + 1, relatedOutputs);

                if (dimmerInfo != null) {
                    dimmerInfo.setOutputValue(outputValue);
                    // Every matched output is set to ON here, whatever its level, which clears the
                    // pending mark from sendDimmerCommand.
                    dimmerInfo.setOutputStatus(DimmerInfo.OutputStatus.ON);
                }
            }
            // The whole list is redrawn because up to six rows may have changed.
            mAdapter.notifyDataSetChanged();
        }
    }
}
