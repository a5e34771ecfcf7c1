/*
 * Shows a thermostat appliance's outputs in a list, keeps them current from device status
 * broadcasts, and sends control commands when the user changes an output's mode or temperatures.
 * onCreate finds the appliance by the room and appliance indexes in the launch intent, resets its
 * output values, and builds the set of device serials that own those outputs. onResume registers
 * the broadcast receivers, then either starts ConnectionService or asks every present device for
 * its status. The replies reach DataReceiver, which decodes five 5-byte output records into the
 * matching ThermostatInfo objects and refreshes the adapter. Adapter callbacks rename, remove or
 * command outputs, and saveHome persists any change to the list.
 */
package ir.obrimex.radkituniversal.activities;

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
import android.widget.TextView;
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
import ir.obrimex.radkituniversal.adapters.ThermostatControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlThermostatActivity extends AppCompatActivity {
    /**
     * Both indexes must be in the launch extras; Bundle.getInt returns 0 for a missing key, so a
     * missing index selects the first room or appliance.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    private final static String TAG = "ControlThermostatAct";

    /**
     * Request code that ties the launch in addOutput to the result handled in onActivityResult.
     */
    private static final int ADD_SWITCH_REQUEST = 1;

    private Context mContext;

    private TextView mTxtLog;

    private DataProvider mDataProvider;

    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Handles raw data broadcasts from TCP and MQTT connections and drops any that lack an action,
     * a known present device or a payload.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;
            // The sender's serial arrives under HANDLE_BUNDLE_KEY; getDevice returns null for
            // devices that own none of the listed outputs, so their broadcasts are ignored.
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if(device == null) return;
            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if(data == null) return;

            // An MQTT payload carries a two-byte token at index 0, a code at index 2 and status
            // data from index 3, while a TCP payload has the code at index 0 and status from index
            // 1. Codes 1 and 3 are both decoded as status. For example, MQTT bytes [t0, t1, 3,
            // ...] go to handleStatusCode with start index 3 when t0 and t1 match the token.
            if(action.equals("ir.obrimex.mqtt.data") && data.length > 2 && checkMqttToken(device, data, 0)) {
                if(data[2] == 1 || data[2] == 3) handleStatusCode(device, data, 3);
            }

            else if(action.equals("ir.obrimex.tcp.data") && data.length > 0) {
                if(data[0] == 1 || data[0] == 3) handleStatusCode(device, data, 1);
            }

            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        // Returns null if this activity is not interested in this device
        private ObrimexDevice getDevice(String serial) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(serial);
            if(device == null) return null;
            for (String serialNumber:mPresentDeviceSerials) {
                if (serialNumber.equals(device.getSerialNumber())) return device;
            }
            return null;
        }

        /**
         * Keeps the order of mOutputs; an empty result means the device owns no output shown here.
         */
        private List<ThermostatInfo> getDeviceOutputs(ObrimexDevice device) {
            List<ThermostatInfo> list = new ArrayList<>();
            for (ThermostatInfo output:mOutputs) {
                if(output.getDeviceSerial().equals(device.getSerialNumber()))
                    list.add(output);
            }

            return list;
        }

        /**
         * Compares two payload bytes, at tokenStartIndex and the next index, with bytes 4 and 5 of
         * the device's internet token, so the token is assumed to be at least six bytes long.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] data, int tokenStartIndex) {
            List<ThermostatInfo> deviceOutputs = getDeviceOutputs(device);
            // This device isn't interested. Quick return!
            if(deviceOutputs.size() == 0) return false;

            byte[] token = device.getInternetToken().getBytes();
            // A bus-connected device is checked against the token of its bus master, which is
            // looked up by the master's serial.
            if(device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if(master == null) return false;
                token = master.getInternetToken().getBytes();
            }
            if(data[tokenStartIndex] == token[4] && data[tokenStartIndex + 1] == token[5])
                return true;
            return false;
        }

        /**
         * Returns the first output with the given number, or null when this device has no output
         * with that number.
         */
        private ThermostatInfo findOutputByNumber(int outputNumber, List<ThermostatInfo> outputs) {
            for (ThermostatInfo output:outputs) {
                if(output.getOutputNo() == outputNumber) return output;
            }
            return null;
        }

        // dataStartIndex points to actual status byte!
        private void handleStatusCode(ObrimexDevice device, byte[] data, int dataStartIndex) {
            List<ThermostatInfo> deviceOutputs = getDeviceOutputs(device);
            if(deviceOutputs.size() == 0) return;
            if(data.length < dataStartIndex + 25) return;

            // Only the second byte of the first record is checked; any value other than 0 or 1
            // shows a warning toast and leaves every output unchanged.
            if(data[dataStartIndex + 1] < 0 || data[dataStartIndex + 1] > 1) {
                makeToast("تنظیمات مد کاری دستگاه بررسی شود");
                return;
            }

            for (int i = 0; i < 5 ; i++) {
                // 1. Current temp 2. Output Status 3. Output Mode (Off,On,Heater,Cooler) 4. Set temp 5. Diff temp
                ThermostatInfo.OutputStatus outputStatus;
                // Temperature is sent in half degrees, so a byte of 45 gives 22.5; the byte is
                // signed, so raw values above 127 come out negative.
                float currentTemp = data[dataStartIndex]/2F;
                outputStatus = data[dataStartIndex + 1] == 1 ? ThermostatInfo.OutputStatus.ON : ThermostatInfo.OutputStatus.OFF;
                // Mode byte 1 maps to Cooler, 2 to Off and 3 to On, and any other value, 0
                // included, falls back to Heater.
                ThermostatInfo.OutputMode mode = ThermostatInfo.OutputMode.Heater;
                if(data[dataStartIndex + 2] == 1) mode = ThermostatInfo.OutputMode.Cooler;
                if(data[dataStartIndex + 2] == 2) mode = ThermostatInfo.OutputMode.Off;
                if(data[dataStartIndex + 2] == 3) mode = ThermostatInfo.OutputMode.On;
                // Set and differential temperatures are stored as raw bytes, with no halving.
                byte setTemp = data[dataStartIndex + 3];
                byte diffTemp = data[dataStartIndex + 4];

                // Records for output numbers that are not in this list are decoded and then
                // skipped.
                ThermostatInfo output = findOutputByNumber(i+1, deviceOutputs);
                if(output != null) {
                    output.setCurrentTemp(currentTemp);
                    output.setOutputStatus(outputStatus);
                    output.setOutputMode(mode);
                    output.setSettTemp(setTemp);
                    output.setDiffTemp(diffTemp);
                }
                // Advances to the next record; with an MQTT start index of 3 the five records span
                // bytes 3 to 27, which is why at least 28 bytes are required.
                dataStartIndex += 5;
            }
            // Refreshes the whole list because up to five rows may have changed.
            mAdapter.notifyDataSetChanged();
        }
    }

    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    /**
     * Derived from mOutputs by updatePresentDevicesList and has to be rebuilt after every add or
     * remove. If it goes stale, DataReceiver filters replies against the wrong devices and
     * onResume polls the wrong ones.
     */
    private Set<String> mPresentDeviceSerials; // Set of switch devices present in the list of switches. Useful to keep track of devices

    /**
     * The same list instance is handed to the adapter, and DataReceiver updates its elements in
     * place before notifying the adapter.
     */
    private List<ThermostatInfo> mOutputs; // List of thermostat to show in the app

    private ThermostatControlViewAdapter mAdapter;


    public ControlThermostatActivity() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, which is how the
        // Calligraphy interceptor set up in onCreate applies its font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewPump is configured before setContentView, so the views inflated from the layout get
        // the default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_switches);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;


        mDataProvider = DataProvider.getInstance(this);

        mTxtLog = findViewById(R.id.txt_log);

        Bundle bundle = getIntent().getExtras();
        // Without extras the room and appliance cannot be identified, so the activity closes.
        if (bundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();
        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        // Replaces the title taken from the string resource with the appliance's own name.
        if(actionBar != null)
            actionBar.setTitle(appliance.getName());
        // Only Thermostat appliances are handled here; any other appliance type closes the
        // activity.
        if(!(appliance instanceof Thermostat)) {
            this.finish(); // Our job has finished
            return;
        }
        Thermostat thermostat = (Thermostat)appliance;
        // Output values are reset before the list is shown, and fresh values come only from status
        // replies requested in onResume.
        thermostat.resetAllOutputValues();
        mOutputs = thermostat.getAllOutputs();

        // This has to run after mOutputs is assigned, because the set is built from it.
        updatePresentDevicesList();// Create the set of serial numbers of present devices

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new ThermostatControlViewAdapter(this, mOutputs, new ThermostatManipulation());
        recyclerView.setAdapter(mAdapter);
        setupBackground();

    }

    /**
     * Picks the background drawable that matches the orientation when the activity is created.
     */
    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        Configuration configuration = getResources().getConfiguration();
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    /**
     * Several outputs can share one device, so the set holds each serial once.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for(ThermostatInfo output:mOutputs) {
            mPresentDeviceSerials.add(output.getDeviceSerial());
        }
    }

    /////// Edit on adapter at position pos button click
    private void renameSwitchDialog(final ThermostatInfo thermostatInfo, final int pos) {
        // On confirmation the text is trimmed and an empty name is ignored. Otherwise the output
        // is renamed, the home is saved and only row pos is redrawn.
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_output_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String newName = dialog.getText().trim();
                if(newName.isEmpty()) return; // TODO: return a message to the user that the new name can't be an empty string
                thermostatInfo.setOutputName(newName);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });
        if (getFragmentManager() == null) {
            return;
        }
        dialog.show(getSupportFragmentManager(), TAG);
    }

    /////// Add output button clicked
    private void addOutput() {
        // Asks AddSwitchesActivity to pick outputs of a thermostat device; the chosen outputs come
        // back to onActivityResult under ADD_SWITCH_REQUEST.
        Intent i = new Intent(this, AddSwitchesActivity.class);
        i.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.Thermostat.toString());
        i.putExtra("APPLIANCE_TYPE_KEY", "CLASS_THERMOSTAT_KEY");
        startActivityForResult(i, ADD_SWITCH_REQUEST);
    }

    /////// Returning from add switch activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            if(resultCode == RESULT_OK) {
                if(data == null) return;
                Bundle bundle = data.getExtras();
                if(bundle == null) return;
                if(requestCode == ADD_SWITCH_REQUEST) {
                    // The result carries the device handle and the list of chosen output numbers.
                    String handle = bundle.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
                    List<Integer> outputNumbers = bundle.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");

                    if(outputNumbers == null || outputNumbers.size() == 0) return;
                    for(int no:outputNumbers) {
                        // Each number becomes an output named "T" plus the number on that device,
                        // so [1, 3] adds T1 and T3.
                        ThermostatInfo thermostatInfo = new ThermostatInfo(no, "T"+no,handle); // TODO: fix the names
                        mAdapter.addOutput(thermostatInfo);
                        // Rebuilding the serial set lets status replies from a newly added device
                        // pass getDevice.
                        updatePresentDevicesList();
                        mDataProvider.saveHome();
                    }
                }
            }
    }

    private void makeToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers are registered in onResume and unregistered in onPause, so broadcasts are
        // handled only while the activity is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.tcp.connected");
        intentFilter.addAction("ir.obrimex.tcp.connect.failed");
        intentFilter.addAction("ir.obrimex.tcp.disconnected");
        intentFilter.addAction("ir.obrimex.mqtt.connected");
        intentFilter.addAction("ir.obrimex.mqtt.device.connected");
        intentFilter.addAction("ir.obrimex.mqtt.connect.failed");
        intentFilter.addAction("ir.obrimex.mqtt.disconnected");

        // From Android 13 (TIRAMISU) an export flag is passed, and RECEIVER_NOT_EXPORTED limits
        // the receiver to broadcasts from this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mConnectionStatusReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mConnectionStatusReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.mqtt.data");
        intentFilter.addAction("ir.obrimex.tcp.data");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mDataReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mDataReceiver, intentFilter);

        // Returns only after both receivers are registered, so the unregister calls in onPause
        // still have a matching registration.
        if(mOutputs.size() == 0) return; // if there is no switch then there's no need for connection service

        // If the service is not running it is started, and no status request is sent on this pass.
        if(ConnectionService.getInstance() == null) {
            // Is connection service running?
            Intent intent = new Intent(this, ConnectionService.class);
            startService(intent);
        }
        else {
            // After this the answers are received by DataReceiver class
            for(String serialNumber:mPresentDeviceSerials) {
                // Requests status from each present device once, even when that device owns
                // several outputs.
                ConnectionService.getInstance().send(serialNumber, CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // These calls mirror the two registrations made in onResume.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        // The add item exists only when admin view is enabled; otherwise the menu is empty and
        // addOutput cannot be reached from it.
        if(Settings.isAdminViewEnabled(this))
            menuInflater.inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.item_add){
            addOutput();
            return true;
        }
        // Returns false for items it does not handle, including the home button, which reaches
        // onSupportNavigateUp instead.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed(); // Handle the back button pressed in action bar
        return true;
    }

    /**
     * Receives the adapter's row callbacks; the mode, set temperature and differential temperature
     * callbacks all send the output's full current state.
     */
    public class ThermostatManipulation implements ThermostatControlViewAdapter.ThermostatManipulationListener {
        @Override
        public void onClick(ThermostatInfo thermostatInfo, int pos) {
            // Nothing to do here...!
        }

        @Override
        public void onEdit(ThermostatInfo thermostatInfo, int pos) {
            renameSwitchDialog(thermostatInfo, pos);
        }

        @Override
        public void onRemove(ThermostatInfo thermostatInfo, int pos) {
            // The row is removed first, then the serial set is rebuilt from the updated outputs
            // and the home is saved.
            mAdapter.removeOutput(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }

        @Override
        public void onChangeMode(ThermostatInfo thermostatInfo, int pos) {
            sendThermostatCommand(thermostatInfo, pos);
        }

        @Override
        public void onChangeSettTemp(ThermostatInfo thermostatInfo, int pos) {
            sendThermostatCommand(thermostatInfo, pos);
        }

        @Override
        public void onChangeDiffTemp(ThermostatInfo thermostatInfo, int pos) {
            sendThermostatCommand(thermostatInfo, pos);
        }

        /**
         * Builds a control command from the output number, mode, set temperature and differential
         * temperature, and sends it to the output's device. This needs a running ConnectionService
         * instance.
         */
        private void sendThermostatCommand(ThermostatInfo thermostatInfo, int pos) {
            ConnectionService service = ConnectionService.getInstance();
            if(service == null) return;
            service.send(
                    thermostatInfo.getDeviceSerial(),
                    CommandFactory.makeThermostatControl(
                            "xxxyyy",
                            (byte)thermostatInfo.getOutputNo(),
                            thermostatInfo.getOutputMode(),
                            thermostatInfo.getSettTemp(),
                            thermostatInfo.getDiffTemp()
                    )
            );
            // Marks the row PENDING until the next status reply from DataReceiver overwrites it
            // with ON or OFF.
            thermostatInfo.setOutputStatus(ThermostatInfo.OutputStatus.PENDING);
            mAdapter.notifyItemChanged(pos);
        }
    }
}
