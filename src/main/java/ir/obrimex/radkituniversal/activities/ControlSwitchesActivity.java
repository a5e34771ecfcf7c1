/*
 * Shows the switches of one Switches appliance, chosen by room and appliance index from the
 * launching intent, as a grid, and lets the user toggle, hold, rename, re-icon, add and remove
 * them. Switch states start as UNKNOWN. onResume asks each device behind the switches for its
 * current status through ConnectionService. DataReceiver turns the replies, which arrive as TCP or
 * MQTT data broadcasts, into ON/OFF states pushed to the adapter. Taps come back from the adapter
 * through SwitchManipulation, which sends control commands and marks the switch PENDING until the
 * next status reply. mSwitches and mPresentDeviceSerials are shared by all these paths; the serial
 * set is rebuilt after every add or remove, and edits are persisted with DataProvider.saveHome.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ControlSwitchesActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate with Bundle.getInt, so a missing key resolves to index 0
     * rather than failing.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private static final String TAG = "ControlSwitchesActivity";
    /**
     * Request codes that onActivityResult uses to tell the add-switch result from the icon-picker
     * result.
     */
    private static final int ADD_SWITCH_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;

    private Context mContext;
    /**
     * Switches of the shown appliance as returned by getAllSwitches; the same list is handed to
     * the adapter and indexed by the icon-picker result.
     */
    private List<SwitchInfo> mSwitches;
    /**
     * Distinct serials of the devices owning the switches in mSwitches; used both to poll each
     * device once and to drop broadcasts from devices not on this screen.
     */
    private Set<String> mPresentDeviceSerials;
    private DataProvider mDataProvider;
    private boolean mEditMode = false;
    private SwitchControlViewAdapter mAdapter;

    //--- Debugging and logging
    private TextView mTxtLog;

    //--- broadcast receivers
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors, such as the Calligraphy font one,
        // act on views inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured before setContentView so the layout inflated next already gets the default
        // font.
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

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = getResources().getString(R.string.activity_control_switches);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);

        mTxtLog = findViewById(R.id.txt_log);

        final Bundle inputBundle = getIntent().getExtras();
        // Without extras there is no room or appliance to show, so the activity closes at once.
        if (inputBundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        final int roomIndex = inputBundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        final int appIndex = inputBundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        // The title is set from the appliance before its type is checked, so it applies to any
        // appliance kind found at these indexes.
        final Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(appIndex);
        if (actionBar != null) {
            actionBar.setTitle(appliance.getName());
        }
        // Only Switches appliances have switch lists; any other kind closes the screen.
        if (!(appliance instanceof Switches)) {
            finish();
            return;
        }

        mSwitches = ((Switches) appliance).getAllSwitches();
        // Every switch starts as UNKNOWN so taps are ignored in onClick until a status reply from
        // its device sets ON or OFF.
        for (SwitchInfo mSwitch : mSwitches) {
            mSwitch.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager;
        // Four columns in landscape, two in portrait; the grid is rebuilt on rotation because
        // onCreate runs again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(this, 4);
        } else {
            layoutManager = new GridLayoutManager(this, 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        // SwitchManipulation receives the adapter's click, hold, edit, icon and remove events.
        mAdapter = new SwitchControlViewAdapter(this, mSwitches, new SwitchManipulation());
        recyclerView.setAdapter(mAdapter);

        setupBackground();
    }

    private void setupBackground() {
        View baseLayout = findViewById(R.id.root_layout);
        // Picks the background drawable that matches the current orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            baseLayout.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            baseLayout.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    /**
     * Rebuilds the serial set from scratch so serials of devices with no remaining switch drop
     * out; the set removes duplicates when several switches share a device.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchInfo s : mSwitches) {
            mPresentDeviceSerials.add(s.getDeviceSerial());
        }
    }

    /**
     * Opens a text dialog for a new switch name; on confirm the name is stored, the home saved and
     * only the item at pos redrawn.
     */
    private void renameSwitchDialog(final SwitchInfo sInfo, final int pos) {
        final SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_name));

        SimpleTextDialog.SimpleDialogListener listener = new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String text = dialog.getText().trim();
                // A blank or whitespace-only entry is ignored and the old name kept.
                if (text.isEmpty()) {
                    return;
                }
                sInfo.setSwitchName(text);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {
            }
        };

        dialog.setDialogListener(listener);
        if (getFragmentManager() != null) {
            dialog.show(getSupportFragmentManager(), TAG);
        }
    }

    private void addSwitch() {
        final Intent intent = new Intent(this, AddSwitchesActivity.class);
        // Tells AddSwitchesActivity which device type to offer, passed as the enum's string form.
        intent.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.RelayBox06Channel.toString());
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results or results without data change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }

        if (requestCode == ADD_SWITCH_REQUEST) {
            // The add screen returns one device serial and the list of channel numbers chosen on
            // it.
            String deviceSerial = extras.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
            ArrayList<Integer> switchNumbers = extras.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");
            if (switchNumbers == null || switchNumbers.size() == 0) {
                return;
            }

            for (Iterator<Integer> iterator = switchNumbers.iterator(); iterator.hasNext(); ) {
                Integer number = iterator.next();
                // Each new switch is named after its channel number, e.g. channel 3 becomes a
                // switch named "3" bound to deviceSerial.
                SwitchInfo s = new SwitchInfo(
                        number,
                        String.valueOf(number),
                        deviceSerial);

                mAdapter.addSwitches(s);
                // Rebuilt and saved per added switch so the new device serial is polled and its
                // broadcasts accepted.
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
        } else if (requestCode == PICK_ICON_REQUEST) {
            // The position sent out in onPickIcon comes back here and indexes mSwitches to find
            // the switch to update.
            int selectedItem = extras.getInt("SELECTED_ITEM_KEY");
            String iconName = extras.getString("SELECTED_ICON_NAME");
            mSwitches.get(selectedItem).setSwitchIcon(iconName);
            mAdapter.notifySwitch(mSwitches.get(selectedItem));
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

        // connection status receiver
        {
            // Connection-state actions from the TCP and MQTT paths.
            final IntentFilter filter = new IntentFilter();
            filter.addAction("ir.obrimex.tcp.connected");
            filter.addAction("ir.obrimex.tcp.connect.failed");
            filter.addAction("ir.obrimex.tcp.disconnected");
            filter.addAction("ir.obrimex.mqtt.connected");
            filter.addAction("ir.obrimex.mqtt.device.connected");
            filter.addAction("ir.obrimex.mqtt.connect.failed");
            filter.addAction("ir.obrimex.mqtt.disconnected");

            // Both branches register as not exported, so only broadcasts sent from inside the app
            // reach the receiver; the platform call is used on API 33 and later, ContextCompat
            // before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mConnectionStatusReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, mConnectionStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        // data receiver
        {
            final IntentFilter filter = new IntentFilter();
            // Incoming device payloads; DataReceiver tells the two transports apart by action.
            filter.addAction("ir.obrimex.mqtt.data");
            filter.addAction("ir.obrimex.tcp.data");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mDataReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, mDataReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        // With no switches there is no device to query.
        if (mSwitches.size() == 0) {
            return;
        }

        // If the service is not running it is started; otherwise a current-status request goes to
        // each distinct device serial, and the replies arrive through DataReceiver.
        if (ConnectionService.getInstance() == null) {
            startService(new Intent(this, ConnectionService.class));
        } else {
            for (String serial : mPresentDeviceSerials) {
                byte[] request = CommandFactory.makeRequestStatus(
                        "xxxyyy",
                        Constants.REQUEST_STATUS_CURRENT_STATUS);
                ConnectionService.getInstance().send(serial, request);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registrations in onResume so the receivers are active only while the
        // activity is in the foreground.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Leaving edit mode saves the home so renames, icon picks and removals made while editing are
     * persisted.
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            mEditMode = true;
            mAdapter.setEditMode(true);
        } else {
            mEditMode = false;
            mAdapter.setEditMode(false);
            mDataProvider.saveHome();
        }
        // A full refresh is needed because every item changes its look between edit and normal
        // mode.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Edit and add actions are offered only when the admin view setting is on; returning true
        // still shows the, possibly empty, menu.
        if (Settings.isAdminViewEnabled(this)) {
            menuInflater.inflate(R.menu.switch_control_menu, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The edit item toggles the mode and swaps its icon: a check mark while editing, a pencil
        // otherwise.
        if (itemId == R.id.item_edit) {
            if (mEditMode) {
                setEditMode(false);
                item.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_edit_green_24dp));
            } else {
                setEditMode(true);
                item.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_check_green_24dp));
            }
            return true;
        } else if (itemId == R.id.item_add) {
            addSwitch();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button.
        super.onBackPressed();
        return true;
    }

    /**
     * Decodes status replies for the devices on this screen and updates their switches.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Broadcasts for unknown devices, or devices without a switch here, are dropped.
            final ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if (null == device) {
                return;
            }

            final byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null || data.length == 0) {
                return;
            }

            // MQTT payload layout: two token bytes, a command byte, then two status bytes;
            // commands 1 and 3 carry a status word.
            if (action.equals("ir.obrimex.mqtt.data")) {
                // data received over MQTT
                if (checkMqttToken(device, data, 0)) {
                    // check command
                    if (data[2] == 1 || data[2] == 3) {
                        handleStatusCode(device, data, 3);
                    }
                }
            } else if (action.equals("ir.obrimex.tcp.data")) {
                // data received over TCP
                if (data[0] == 1 || data[0] == 3) {
                    handleStatusCode(device, data, 1);
                }
            }

            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }

        /**
         * Looks the device up in the home by serial, then returns it only if that serial belongs
         * to a switch shown here; otherwise null.
         */
        private ObrimexDevice getDevice(String handle) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(handle);
            if (null == device) {
                return null;
            }

            for (Iterator<String> iterator = mPresentDeviceSerials.iterator(); iterator.hasNext(); ) {
                String serial = iterator.next();
                if (serial.equals(device.getSerialNumber())) {
                    return device;
                }
            }

            return null;
        }

        /**
         * Collects the switches of mSwitches whose device serial matches the given device, in list
         * order.
         */
        private List<SwitchInfo> getDeviceSwitches(ObrimexDevice device) {
            List<SwitchInfo> list = new ArrayList<>();
            for (SwitchInfo s : mSwitches) {
                if (s.getDeviceSerial().equals(device.getSerialNumber())) {
                    list.add(s);
                }
            }

            return list;
        }

        /**
         * Accepts an MQTT payload only if its first two bytes match bytes 4 and 5 of the device's
         * internet token.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] data, int offset) {
            List<SwitchInfo> deviceSwitches = getDeviceSwitches(device);
            if (deviceSwitches.size() == 0) {
                return false;
            }
            byte[] myToken = device.getInternetToken().getBytes();

            // devices on a bus use their bus master's token
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (master == null) {
                    return false;
                }
                myToken = master.getInternetToken().getBytes();
            }

            // Needs the two token bytes plus the command byte in data, and at least six token
            // bytes so indexes 4 and 5 exist.
            if (data.length < offset + 3 || myToken.length < 6) {
                return false;
            }

            return (data[offset] == myToken[4]) &&
                        (data[offset + 1] == myToken[5]);
        }

        /**
         * Applies a 16-bit status word, read big-endian from data at offset, to each switch of the
         * device: bit n-1 holds the state of channel n.
         */
        private void handleStatusCode(ObrimexDevice device, byte[] data, int offset) {
            List<SwitchInfo> deviceSwitches = getDeviceSwitches(device);
            if (deviceSwitches.size() == 0) {
                return;
            }

            // Both status bytes must be present.
            if (data.length < offset + 2) {
                return;
            }

            // E.g. bytes 0x00 0x05 give 5 (binary 101), so channels 1 and 3 become ON and the rest
            // OFF; the high byte is not masked, so it sign-extends, but bits 0 to 15 still hold
            // the two bytes.
            int statusWord = (data[offset] << 8) | (data[offset + 1] & 0xFF);
            for (int i = 0; i < deviceSwitches.size(); i++) {
                SwitchInfo s = deviceSwitches.get(i);
                // A momentary switch still held down keeps its state, so a status reply during the
                // press does not change it.
                if ((s.getSwitchMode() == SwitchInfo.SwitchMode.MOMENTARY)
                        && s.isPressed()) {
                    continue;
                }
                // Status is set and the adapter notified only when it differs, which also clears
                // PENDING set in onClick.
                if (((1 << (s.getSwitchNo() - 1)) & statusWord) > 0) {
                    // socket should be ON
                    if (s.getSwitchStatus() != SwitchInfo.SwitchStatus.ON) {
                        s.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
                        mAdapter.notifySwitch(s);
                    }
                    // Momentary switches are notified on every reply, even when the status did not
                    // change.
                    if (s.getSwitchMode() == SwitchInfo.SwitchMode.MOMENTARY) {
                        mAdapter.notifySwitch(s);
                    }
                } else {
                    // socket should be off
                    if (s.getSwitchStatus() != SwitchInfo.SwitchStatus.OFF) {
                        s.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
                        mAdapter.notifySwitch(s);
                    }
                    if (s.getSwitchMode() == SwitchInfo.SwitchMode.MOMENTARY) {
                        mAdapter.notifySwitch(s);
                    }
                }
            }
        }
    }

    /**
     * Receives the connection-state actions registered in onResume; onReceive takes no action on
     * them.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns adapter events into device commands and list edits.
     */
    public class SwitchManipulation implements SwitchControlViewAdapter.SwitchManipulationListener {
        @Override
        public void onClick(SwitchInfo switchInfo, int pos) {
            // Without a running service no command can go out, so the tap is ignored.
            if (ConnectionService.getInstance() == null) return;
            boolean turnOn = false;
            // OFF sends a turn-on command; any other known state (the default branch) sends a
            // turn-off.
            switch (switchInfo.getSwitchStatus()) {
                case PENDING:
                case UNKNOWN:
                    // no command while the state is not known
                    return;
                case OFF:
                    turnOn = true;
                    break;
                default:
                    turnOn = false;
                    break;
            }
            ConnectionService.getInstance().send(
                    switchInfo.getDeviceSerial(),
                    CommandFactory.makeSwitchControl("xxxyyy", (byte) switchInfo.getSwitchNo(), turnOn));
            // PENDING blocks further taps until handleStatusCode receives the device's next
            // status.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.PENDING);
            mAdapter.notifyItemChanged(pos);
        }

        @Override
        public void onMomentaryPush(SwitchInfo switchInfo, int pos) {
            if (ConnectionService.getInstance() == null) return;
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(switchInfo.getDeviceSerial());
            // The action code is 6 when the device reports an MQTT connection and 3 otherwise,
            // including when the device is not found.
            byte action = 3;
            if ((device != null) && device.isMqttConnected()) {
                action = 6;
            }

            ConnectionService.getInstance().send(
                    switchInfo.getDeviceSerial(),
                    CommandFactory.makeSwitchControlMomentary("xxxyyy", (byte) switchInfo.getSwitchNo(), action));
        }

        @Override
        public void onMomentaryRelease(SwitchInfo switchInfo, int pos) {
            if (ConnectionService.getInstance() == null) return;
            // Releasing a momentary switch sends an ordinary off command for its channel.
            ConnectionService.getInstance().send(
                    switchInfo.getDeviceSerial(),
                    CommandFactory.makeSwitchControl("xxxyyy", (byte) switchInfo.getSwitchNo(), false));
        }

        @Override
        public void onEdit(SwitchInfo switchInfo, int pos) {
            renameSwitchDialog(switchInfo, pos);
        }

        @Override
        public void onPickIcon(SwitchInfo switchInfo, int pos) {
            // The position goes out as SELECTED_ITEM_KEY and returns with the chosen icon name to
            // onActivityResult.
            Intent intent = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            intent.putExtra("SELECTED_ITEM_KEY", pos);
            startActivityForResult(intent, PICK_ICON_REQUEST);
        }

        @Override
        public void onRemove(SwitchInfo switchInfo, int pos) {
            // After removal the serial set is rebuilt from mSwitches and the home saved.
            mAdapter.removeSwitch(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }
    }
}
