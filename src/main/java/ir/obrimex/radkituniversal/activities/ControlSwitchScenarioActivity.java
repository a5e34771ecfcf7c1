/*
 * Shows one appliance's switch scenarios in a grid and lets the user trigger, rename, re-icon, add
 * and remove them, tracking each scenario's status from device replies. onCreate resolves the
 * appliance from the room and appliance indexes in the intent, resets every scenario to UNKNOWN
 * and builds the set of device serials. That set decides which broadcasts DataReceiver accepts and
 * which devices onResume polls for status. A click sends a scenario command through
 * ConnectionService and marks the scenario PENDING, and a status reply from the matching device
 * returns its PENDING scenarios to UNKNOWN. Changes to names, icons or the list are persisted
 * through DataProvider.saveHome.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.SwitchScenarioControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenario;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenarioInstance;
import ir.obrimex.radkituniversal.utils.Constants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlSwitchScenarioActivity extends AppCompatActivity {
    private static final String TAG = "ControlSwitchScenario";

    /**
     * Request codes that onActivityResult uses to tell an add-switch result from an icon-pick
     * result.
     */
    private static final int ADD_SWITCH_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;

    /**
     * Intent extra keys a caller must supply; both are read with getInt, so a missing key yields
     * index 0 rather than an error.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private DataProvider mDataProvider;
    private Context mContext;
    private DataReceiver mDataReceiver;
    /**
     * Serials of the devices behind the listed scenarios, rebuilt by updatePresentDevicesList
     * after each list change and used to filter incoming broadcasts and the status poll.
     */
    private Set<String> mPresentDeviceSerials;
    /**
     * Scenario list taken from the appliance and handed to the adapter; onActivityResult indexes
     * it by adapter position.
     */
    private List<SwitchScenarioInstance> mSwitches;
    private SwitchScenarioControlViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewPump is initialised before setContentView so the layout is inflated with the default
        // font applied.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_switch_scenario);

        // Replace original action-bar by our smart Toolbar
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        // Menu back to home
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        mDataProvider = DataProvider.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Without extras there are no room or appliance indexes to look up, so the screen closes.
        if (extras == null) {
            finish();
            return;
        }

        mDataReceiver = new DataReceiver();

        int roomIndex = extras.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = extras.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();

        // Find appliance
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);

        if (actionBar != null) {
            actionBar.setTitle(appliance.getName());
        }

        // Only a SwitchScenario holds scenario instances; any other appliance type closes the
        // screen, after its name was already set as the title.
        if (!(appliance instanceof SwitchScenario)) {
            finish();
            return;
        }

        mSwitches = ((SwitchScenario) appliance).getAllSwitchScenarios();
        // Each scenario starts as UNKNOWN on this screen; only a click moves it to PENDING.
        for (SwitchScenarioInstance switchScenario : mSwitches) {
            switchScenario.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }
        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        // Improve performance
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager;
        // The column count is chosen once per onCreate from the current orientation: four in
        // landscape, two in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(this, 4);
        } else {
            layoutManager = new GridLayoutManager(this, 2);
        }
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new SwitchScenarioControlViewAdapter(this,
                mSwitches,
                new SwitchManipulation());

        recyclerView.setAdapter(mAdapter);

        setupBackground();
    }

    // Set background image for scene control activity
    private void setupBackground() {
        View layLayout = findViewById(R.id.root_layout);
        // Picks the background variant for the same orientation test the grid layout uses.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layLayout.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            layLayout.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    /**
     * Duplicates collapse in the set, so three scenarios on one device give one serial and
     * onResume sends that device one status request.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchScenarioInstance switchInfo : mSwitches) {
            mPresentDeviceSerials.add(switchInfo.getDeviceSerial());
        }
    }

    /**
     * pos is the adapter position of the scenario; an empty or whitespace-only name is ignored and
     * the old name stays.
     */
    private void renameSwitchDialog(final SwitchScenarioInstance switchInfo, final int pos) {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("",
                getString(R.string.dialog_title_switch_scenario_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(final SimpleTextDialog dialog) {
                String deviceName = dialog.getText().trim();
                if (deviceName.isEmpty()) {
                    return;
                }
                switchInfo.setSwitchName(deviceName);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(final SimpleTextDialog dialog) {
            }
        });
        // Show dialog
        if (getFragmentManager() != null) {
            dialog.show(getSupportFragmentManager(), TAG);
        }
    }

    // Call AddSwitchesActivity activity
    private void addSwitchScenario() {
        // Asks AddSwitchesActivity for switches of a six-channel relay box; it returns a device
        // handle and a JSON list of switches, which onActivityResult reads.
        Intent addSwitch = new Intent(this, AddSwitchesActivity.class);
        String deviceType = ObrimexDeviceType.RelayBox06Channel.toString();
        addSwitch.putExtra("DEVICE_TYPE_KEY", deviceType);
        addSwitch.putExtra("APPLIANCE_TYPE_KEY", "CLASS_SWITCH_SCENARIO_KEY");
        startActivityForResult(addSwitch, ADD_SWITCH_REQUEST);
    }

    // Handle results of the add-switch and pick-icon activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result, or one with no intent or extras, leaves the list unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }

        if (requestCode == ADD_SWITCH_REQUEST) {
            // Convert JSON string back to list of SwitchInfo
            String deviceHandle = extras.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
            String switchStatesStr = extras.getString("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS_W_STATUS");
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // SwitchInfo objects instead of generic maps.
            Type listType = new TypeToken<ArrayList<SwitchInfo>>() {
            }.getType();
            List<SwitchInfo> userAddedSwitches = new Gson().fromJson(switchStatesStr, listType);

            // Gson returns null when the JSON string extra is missing; an empty array adds
            // nothing.
            if (userAddedSwitches == null) {
                return;
            }
            if (userAddedSwitches.size() == 0) {
                return;
            }

            // Now create an instance of SwitchScenario
            SwitchScenarioInstance instance = new SwitchScenarioInstance("SC", deviceHandle);
            instance.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);

            for (SwitchInfo switchInfo : userAddedSwitches) {
                switchInfo.setDeviceSerial(deviceHandle);
                instance.addSwitch(switchInfo);
            }

            mAdapter.addSwitches(instance);

            // Rebuilding the serial set after adding lets the receiver accept the new device's
            // replies and puts it in the next status poll.
            updatePresentDevicesList();
            mDataProvider.saveHome();
        } else if (requestCode == PICK_ICON_REQUEST) {
            // Icon pick request
            int selectedItemIndex = extras.getInt("SELECTED_ITEM_KEY");
            String selectedIconName = extras.getString("SELECTED_ICON_NAME");

            mSwitches.get(selectedItemIndex).setSwitchIcon(selectedIconName);
            mAdapter.notifySwitch(mSwitches.get(selectedItemIndex));
            mDataProvider.saveHome();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so device replies update the grid only
        // while the screen is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ir.obrimex.mqtt.data");
        filter.addAction("ir.obrimex.tcp.data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later a receiver must declare an export flag. The not-exported
            // flag still delivers broadcasts from this app's own connection service.
            registerReceiver(mDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDataReceiver, filter);
        }

        // Request status from devices
        if (mSwitches.size() == 0) {
            // With no scenarios there is no device to poll.
            return;
        }
        // When the service is not running it is only started. No status request goes out this
        // time, and scenarios stay UNKNOWN until the next resume.
        if (ConnectionService.getInstance() == null) {
            Intent ibt = new Intent(this, ConnectionService.class);
            startService(ibt);
        } else {
            // One status request per distinct device serial, all with the same token string.
            for (String deviceSerial : mPresentDeviceSerials) {
                String token = "xxxyyy";
                byte[] command = CommandFactory.makeRequestStatus(token, Constants.REQUEST_STATUS_CURRENT_STATUS);
                ConnectionService.getInstance().send(deviceSerial, command);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; the two must stay balanced.
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The add action is inflated only in admin view, so addSwitchScenario is reachable only
        // there.
        if (Settings.isAdminViewEnabled(this)) {
            menuInflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    // Match toolbar buttons to functions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_add) {
            addSwitchScenario();
            return true;
        }

        // Returning false leaves other items, including the up button, to their default handling;
        // up is served by onSupportNavigateUp.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed
        super.onBackPressed();
        return true;
    }

    /**
     * Status replies arrive on two actions with different layouts. MQTT frames have token bytes at
     * 0 and 1 and the status code at 2. TCP frames have the code at 0. Codes 1 and 3 count as
     * status replies.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The handle is looked up as a device serial; replies from devices behind none of this
            // screen's scenarios are dropped.
            String handle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            ObrimexDevice device = getDevice(handle);
            if (device == null) {
                return;
            }

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null) {
                return;
            }

            if (action.equals("ir.obrimex.mqtt.data")) {
                if (checkMqttToken(device, data, 0)) {
                    // 01, 03 are status codes
                    if (data[2] == 1 || data[2] == 3) {
                        handleStatusCode(device, data, 3);
                    }
                }
            } else if (action.equals("ir.obrimex.tcp.data")) {
                // TCP frames carry no token bytes, so the status code is checked at index 0 and
                // the payload offset is 1 instead of 3.
                if (data[0] == 1 || data[0] == 3) {
                    handleStatusCode(device, data, 1);
                }
            }
            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }

        /**
         * Returns the device only if the home knows its serial and that serial is in
         * mPresentDeviceSerials; otherwise null, and the broadcast is ignored.
         */
        private ObrimexDevice getDevice(final String handle) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(handle);

            if (device == null) {
                return null;
            }

            for (String deviceSerial : mPresentDeviceSerials) {
                if (deviceSerial.equals(device.getSerialNumber())) {
                    return device;
                }
            }

            return null;
        }

        /**
         * Collects the scenarios whose device serial equals this device's serial number, in list
         * order.
         */
        private List<SwitchScenarioInstance> getDeviceSwitches(final ObrimexDevice device) {
            ArrayList<SwitchScenarioInstance> deviceSwitches = new ArrayList<>();

            for (SwitchScenarioInstance switchInfo : mSwitches) {
                if (switchInfo.getDeviceSerial().equals(device.getSerialNumber())) {
                    deviceSwitches.add(switchInfo);
                }
            }

            return deviceSwitches;
        }

        /**
         * Compares the frame's first two bytes with bytes 4 and 5 of the token. For example, if
         * those token bytes are 0x41 and 0x42, a frame starting 0x41 0x42 0x01 passes and is
         * treated as a status reply. The channel count serves only to reject devices with no
         * scenarios here.
         */
        private boolean checkMqttToken(final ObrimexDevice device,
                                       final byte[] data, final int start) {
            int channelCount = getDeviceSwitches(device).size();
            if (channelCount == 0) {
                return false;
            }

            byte[] readToken = device.getInternetToken().getBytes();
            // A device on a bus has no connection of its own, so MQTT messages for it carry the
            // bus master's token. The master is looked up by serial; a message for a device whose
            // master is gone from the home is dropped.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                // In case of bus type, we should ask for bus master's internet token
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (master == null) return false;
                readToken = master.getInternetToken().getBytes();
            }
            return data[0] == readToken[4] && data[1] == readToken[5];
        }

        /**
         * Callers pass the payload offset as iterator: 3 for MQTT (after token and code), 1 for
         * TCP.
         */
        private void handleStatusCode(final ObrimexDevice device,
                                      final byte[] data,
                                      final int iterator) {
            if (getDeviceSwitches(device).size() == 0) {
                return;
            }
            // Resets the PENDING scenarios of the replying device back to UNKNOWN. The payload
            // itself is not used.
            for (SwitchScenarioInstance switchInfo : getDeviceSwitches(device)) {
                if (switchInfo.getSwitchStatus() == SwitchInfo.SwitchStatus.PENDING) {
                    switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                    mAdapter.notifySwitch(switchInfo);
                }
            }
        }
    }

    /**
     * Adapter callbacks for one scenario tile; pos is the tile's adapter position.
     */
    public class SwitchManipulation implements SwitchScenarioControlViewAdapter.SwitchScenarioManipulationListener {
        @Override
        public void onClick(final SwitchScenarioInstance switchScenarioInstance, final int pos) {
            // A PENDING scenario ignores clicks, so no second command goes out before the device
            // replies.
            if (switchScenarioInstance.getSwitchStatus() == SwitchInfo.SwitchStatus.PENDING) {
                return;
            }
            // With no running service the first click only starts it and sends nothing; the user
            // has to click again.
            if (ConnectionService.getInstance() == null) {
                startService(new Intent(ControlSwitchScenarioActivity.this, ConnectionService.class));
                return;
            }
            // Send command
            String token = "xxxyyy";
            // One command carries every switch of the scenario and goes to the scenario's device
            // serial.
            ConnectionService.getInstance().send(switchScenarioInstance.getDeviceSerial(),
                    CommandFactory.makeSwitchScenarioControl(token,
                            switchScenarioInstance.getAllSwitches()));

            // Set status to pending
            switchScenarioInstance.setSwitchStatus(SwitchInfo.SwitchStatus.PENDING);
            mAdapter.notifyItemChanged(pos);
        }

        @Override
        public void onPickIcon(final SwitchScenarioInstance switchInfo, final int pos) {
            // The position travels as SELECTED_ITEM_KEY and is read back from the result to find
            // the scenario to update.
            Intent intent = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            intent.putExtra("SELECTED_ITEM_KEY", pos);
            startActivityForResult(intent, PICK_ICON_REQUEST);
        }

        @Override
        public void onEdit(final SwitchScenarioInstance switchScenarioInstance, final int pos) {
            ControlSwitchScenarioActivity.this.renameSwitchDialog(switchScenarioInstance, pos);
        }

        @Override
        public void onRemove(final SwitchScenarioInstance switchScenarioInstance, final int pos) {
            // The serial set is rebuilt after removal, so a device with no remaining scenario is
            // no longer polled and its broadcasts are dropped.
            mAdapter.removeSwitch(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }
    }
}
