/*
 * Shows the switches of one inputs appliance, chosen by room and appliance index from the
 * launching intent, in a grid and keeps their on/off state current from device broadcasts.
 * onCreate loads the appliance's switch list, marks every entry UNKNOWN and collects the serials
 * of the devices those switches belong to. onResume registers the two receivers and then either
 * starts ConnectionService or asks each of those devices for its input status. DataReceiver
 * matches each incoming MQTT or TCP packet to a known device, reads a 16-bit status word and sets
 * each of that device's switches ON or OFF from its bit. The menu, adapter callbacks and activity
 * results add, rename, re-icon or remove switches, and each change saves the home through
 * DataProvider.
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

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.SwitchControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.radkituniversal.utils.NetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlInputsActivity extends AppCompatActivity {

    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    /**
     * Request codes that let onActivityResult tell an add-switches result from an icon-picker
     * result.
     */
    private static final int ADD_SWITCH_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;
    /**
     * Used both as the log tag and as the fragment tag of the rename dialog.
     */
    private static final String TAG = "ControlSwitchesActivity";

    private Context mContext;

    private DataProvider mDataProvider;

    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    /**
     * The list returned by Inputs.getAllSwitches; it is also handed to the adapter, and the
     * receivers and icon results read switches from it by position or by device serial.
     */
    private List<SwitchInfo> mSwitches;

    private SwitchControlViewAdapter mAdapter;

    /**
     * Serials of the devices that own at least one listed switch, with duplicates collapsed;
     * status requests go out once per entry and incoming packets from devices outside it are
     * dropped.
     */
    private Set<String> mPresentDeviceSerials;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors, including the font interceptor
        // set up in onCreate, apply to every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before setContentView so the default font applies to the views inflated from
        // the layout.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_inputs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(getResources().getString(R.string.activity_control_inputs));
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(ControlInputsActivity.this);
        Bundle extra = getIntent().getExtras();
        // Without extras there are no indices to look up, so the activity closes before any
        // receiver or list is created.
        if (extra == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        // getInt yields 0 for a missing key, so an absent index selects the first room or
        // appliance.
        int roomIndex = extra.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = extra.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();

        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (actionbar != null) {
            actionbar.setTitle(appliance.getName());
        }

        // Only Inputs appliances carry a switch list; any other appliance type closes the
        // activity, after its name has already been set as the title.
        if (!(appliance instanceof Inputs)) {
            finish();
            return;
        }
        Inputs inputs = (Inputs) appliance;
        mSwitches = inputs.getAllSwitches();
        // Every switch starts as UNKNOWN until a status packet for its device arrives, so no state
        // from an earlier screen is shown as current.
        for (SwitchInfo switchInfo : mSwitches) {
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // Has to run before onResume, which sends status requests to the serials collected here.
        updatePresentDevicesList();

        RecyclerView wirelessDevices = (RecyclerView) findViewById(R.id.recycler_view_switches);
        wirelessDevices.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager;

        int orientation = getResources().getConfiguration().orientation;

        // The grid uses four columns in landscape and two in portrait; the background follows the
        // same orientation check.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(this, 4);
        } else {
            layoutManager = new GridLayoutManager(this, 2);
        }

        wirelessDevices.setLayoutManager(layoutManager);

        // allocate adapter
        mAdapter = new SwitchControlViewAdapter(this, mSwitches, new SwitchManipulation(), "switch_icon_19");
        wirelessDevices.setAdapter(mAdapter);

        setupBackground();


    }

    private void setupBackground() {
        View mainLayout = findViewById(R.id.root_layout);
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainLayout.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            mainLayout.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    /**
     * Rebuilds the set from scratch on every call; for example, switches on devices A, A and B
     * give the set {A, B}.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchInfo switchInfo : mSwitches) {
            mPresentDeviceSerials.add(switchInfo.getDeviceSerial());
        }
    }

    /**
     * The dialog opens empty; a name that is blank after trimming is ignored, and otherwise only
     * the row at pos is refreshed after the home is saved.
     */
    private void renameSwitchDialog(final SwitchInfo switchInfo, final int pos) {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if (name.isEmpty())
                    return;
                switchInfo.setSwitchName(name);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });
        if (getFragmentManager() != null) {
            dialog.show(getSupportFragmentManager(), TAG);
        }
    }

    /**
     * The chosen device and switch numbers come back under ADD_SWITCH_REQUEST and are turned into
     * SwitchInfo entries in onActivityResult.
     */
    private void addSwitch() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.RelayBox06Channel.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY"
                , "CLASS_INPUTS_APPLIANCE_KEY");
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, results without an intent and results without extras are all ignored.
        if (resultCode != RESULT_OK)
            return;
        if (data == null)
            return;
        Bundle extras = data.getExtras();
        if (extras == null) return;


        if (requestCode == ADD_SWITCH_REQUEST) {
            // The handle is a device serial, looked up in the home and stored on each new
            // SwitchInfo.
            String deviceHandle = extras.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
            List<Integer> switchNumbers = extras.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");
            if (switchNumbers == null || switchNumbers.size() == 0)
                return;
            // The device is fetched again for each number, and its type decides the display name
            // given to that number.
            for (Integer i : switchNumbers) {

                String switchName = "";
                ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
                // Every return here leaves onActivityResult entirely, so later numbers in the list
                // are not added either; the first group of device types never adds a switch, and
                // unlisted types keep an empty name.
                switch (device.getDeviceType()) {
                    case RelayBox01Channel:
                    case RelayBox02Channel:
                    case RelayBox03Channel:
                    case RelayBox04Channel:
                    case RelayBox06Channel:
                    case UniversalRemote:
                    case UNKNOWN:
                        return;
                    case RelayBox12Channel:
                    case RelayBox12Channel_Black:
                    case RelayBox12Channel_Black_2:
                    case RelayBox12Channel_Black_3:
                    case RelayBox12Channel_GSM:
                        // On the twelve-channel types numbers 1 to 12 get the first prefix, 13 to
                        // 16 get the second prefix with the number reduced by 12 (14 gives 2),
                        // each number formatted by NetUtils.convertToPersianDigits; anything above
                        // 16 ends the handler.
                        if (i <= 12)
                            switchName = "\u0648\u0631\u0648\u062f\u06cc " + NetUtils.convertToPersianDigits(String.valueOf(i));
                        else if (i <= 16)
                            switchName = "\u0633\u0646\u0627\u0631\u06cc\u0648 " + NetUtils.convertToPersianDigits(String.valueOf((i - 12)));
                        else
                            return;
                        break;
                    case Dimmer:
                    case Thermostat:
                    case RGB:
                        // Dimmer, thermostat and RGB devices accept numbers 1 to 4 only, named
                        // with the second prefix and the number itself.
                        if (i <= 4)
                            switchName = "\u0633\u0646\u0627\u0631\u06cc\u0648 " + NetUtils.convertToPersianDigits(String.valueOf(i));
                        else
                            return;
                        break;
                    default:
                        break;
                }

                // After each switch is added, the serial set is rebuilt so packets from a newly
                // used device pass the filter in DataReceiver, and the home is saved.
                SwitchInfo switchInfo = new SwitchInfo(i, switchName, deviceHandle);
                mAdapter.addSwitches(switchInfo);
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
        } else if (requestCode == PICK_ICON_REQUEST) {
            // pos is the same value onPickIcon put into the picker's intent, so it indexes the
            // switch whose icon was being changed.
            int pos = extras.getInt("SELECTED_ITEM_KEY");
            String iconName = extras.getString("SELECTED_ICON_NAME");
            mSwitches.get(pos).setSwitchIcon(iconName);
            mAdapter.notifySwitch(mSwitches.get(pos));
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


        // These connection actions are registered for ConnectionStatusReceiver, whose onReceive
        // does nothing.
        IntentFilter connectionStatusFilter = new IntentFilter();
        connectionStatusFilter.addAction("ir.obrimex.tcp.connected");
        connectionStatusFilter.addAction("ir.obrimex.tcp.connect.failed");
        connectionStatusFilter.addAction("ir.obrimex.tcp.disconnected");
        connectionStatusFilter.addAction("ir.obrimex.mqtt.connected");
        connectionStatusFilter.addAction("ir.obrimex.mqtt.device.connected");
        connectionStatusFilter.addAction("ir.obrimex.mqtt.connect.failed");
        connectionStatusFilter.addAction("ir.obrimex.mqtt.disconnected");

        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33 and keeps the receiver from
        // accepting broadcasts sent by other apps; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mConnectionStatusReceiver, connectionStatusFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mConnectionStatusReceiver, connectionStatusFilter);
        }

        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("ir.obrimex.mqtt.data");
        dataFilter.addAction("ir.obrimex.tcp.data");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDataReceiver, dataFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDataReceiver, dataFilter);
        }

        // With no switches nothing is started or requested, but both receivers stay registered so
        // the unregister calls in onPause still match.
        if (mSwitches.size() == 0)
            return;
        // If the service is not running it is only started, and no status request is sent from
        // here; otherwise each present device is asked at once.
        if (ConnectionService.getInstance() == null)
            startService(new Intent(this, ConnectionService.class));
        else
            requestStatus();
    }



    /**
     * One input-status command per distinct serial; requestStatus relies on
     * ConnectionService.getInstance returning a running instance.
     */
    private void requestStatus() {
        for (String serial : mPresentDeviceSerials) {
            String token = "xxxyyy";
            ConnectionService.getInstance().send(serial
                    , CommandFactory.makeGetDeviceInputStatus(token));
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registrations in onResume, so broadcasts only update the grid while the
        // activity is in the foreground.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu with the refresh and add items is inflated only while admin view is enabled, so
        // those actions are unavailable otherwise.
        if (Settings.isAdminViewEnabled(this))
            menuInflater.inflate(R.menu.input_control_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Refresh resends the status request to every present device; add opens the switch picker.
        if (id == R.id.item_refresh) {
            requestStatus();
            return true;
        } else if (id == R.id.item_add) {
            addSwitch();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Callbacks from the adapter; click and momentary push or release have no effect on this
     * screen, while remove, edit and icon picking change the stored switches.
     */
    public class SwitchManipulation implements SwitchControlViewAdapter.SwitchManipulationListener {

        @Override
        public void onClick(SwitchInfo switchInfo, int pos) {
        }

        @Override
        public void onRemove(SwitchInfo switchInfo, int pos) {
            // Rebuilding the serial set after removal means a device left with no switches is no
            // longer polled and its packets are dropped.
            mAdapter.removeSwitch(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }

        @Override
        public void onEdit(SwitchInfo switchInfo, int pos) {
            renameSwitchDialog(switchInfo, pos);
        }

        @Override
        public void onPickIcon(SwitchInfo switchInfo, int pos) {
            // The position travels through the picker and comes back in the result extras, where
            // it selects the switch to update.
            Intent intent = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            intent.putExtra("SELECTED_ITEM_KEY", pos);
            startActivityForResult(intent, PICK_ICON_REQUEST);
        }

        @Override
        public void onMomentaryPush(SwitchInfo switchInfo, int pos) {
        }

        @Override
        public void onMomentaryRelease(SwitchInfo switchInfo, int pos) {
        }

    }

    /**
     * Receives data broadcasts for both transports and updates switch states only for devices in
     * the present-serial set.
     */
    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) return;

            // The handle must resolve to a device in the home and that device must also be in the
            // present-serial set, otherwise the packet is ignored.
            String deviceHandle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            ObrimexDevice device = getDevice(deviceHandle);
            if (device == null)
                return;

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null)
                return;
            // MQTT packets hold two token bytes at 0 and 1, the value 0x0B at 2 and the status
            // word at 3 and 4, hence the minimum length of 5.
            if (action.equals("ir.obrimex.mqtt.data")) {
                // check MQTT packet signature
                if (data.length >= 5 && checkMqttToken(device, data, 0) && data[2] == (byte) 0xB)
                    handleStatusCode(device, data, 3);

            } else if (action.equals("ir.obrimex.tcp.data")) {
                // TCP packets carry no token: 0x0B at 0 and the status word at 1 and 2, hence the
                // minimum length of 3.
                if (data.length >= 3 && data[0] == (byte) 0xB)
                    handleStatusCode(device, data, 1);
            }

            // Logged for every action that reaches this point, including packets that were
            // ignored.
            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());

        }

        /**
         * Returns the device only when the home knows the serial and it is also in the
         * present-serial set.
         */
        private ObrimexDevice getDevice(String deviceHandle) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (device == null)
                return null;
            for (String s : mPresentDeviceSerials) {
                if (s.equals(device.getSerialNumber()))
                    return device;
            }
            return null;
        }

        private List<SwitchInfo> getDeviceSwitches(ObrimexDevice device) {
            List<SwitchInfo> switches = new ArrayList<>();
            for (SwitchInfo s : mSwitches) {
                if (s.getDeviceSerial().equals(device.getSerialNumber()))
                    switches.add(s);
            }
            return switches;
        }

        /**
         * Fails when the device has no switches on this screen; otherwise compares packet bytes at
         * offset and offset plus one with bytes 4 and 5 of the device's internet token.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] data, int offset) {
            // get switches for this device
            // if there is no switch in agreement with this device, return
            List<SwitchInfo> switches = getDeviceSwitches(device);
            if (switches.size() == 0)
                return false;
            byte[] token = device.getInternetToken().getBytes();
            // A device on a bus is matched against the token of its bus master, and a missing
            // master rejects the packet.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice masterDevice = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (masterDevice == null) return false;
                token = masterDevice.getInternetToken().getBytes();
            }
            return (data[offset] == token[4] && data[offset + 1] == token[5]);
        }

        private void handleStatusCode(ObrimexDevice device, byte[] data, int offset) {
            List<SwitchInfo> switches = getDeviceSwitches(device);
            if (switches.size() == 0) return;
            // The first byte becomes the high half and the second the low half; switch n is
            // checked at bit n-1, so bytes 0x01 and 0x05 give 0x0105, whose set bits 0, 2 and 8
            // are the positions for switches 1, 3 and 9.
            int data16bits = data[offset] << 8 | (data[offset + 1] & 0xFF);

            for (int i = 0; i < switches.size(); i++) {
                SwitchInfo switchInfo = switches.get(i);
                if (Constants.checkBit(data16bits, switchInfo.getSwitchNo() - 1))
                    switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
                else
                    switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);

                // Every switch of the device gets a state and is redrawn through the adapter,
                // whether or not its state changed.
                mAdapter.notifySwitch(switchInfo);
            }
        }

    }

    /**
     * Registered for TCP and MQTT connection events in onResume, but its onReceive ignores every
     * intent.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
}
