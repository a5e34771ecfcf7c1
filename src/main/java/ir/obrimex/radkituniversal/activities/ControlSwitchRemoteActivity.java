/*
 * Shows the IR on/off pairs of one switch-remote appliance as a list and sends a pair's stored IR
 * code when a button is tapped. When the tapped button has no code yet, it opens a learning dialog
 * instead. Device replies arrive as MQTT or TCP broadcasts, are matched to this appliance's
 * devices, and either store newly learned codes or recolor the tapped switch. The tap handler
 * records the tapped pair, button and switch image in fields. The dialog callbacks, the receiver
 * and saveLearningCode all read those fields later, so a tap must come before any of them act.
 * Every change to names, codes or the switch list is persisted through DataProvider.saveHome.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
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
import android.widget.ImageView;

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
import ir.obrimex.radkituniversal.adapters.SwitchRemoteControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.dialogs.SwitchRemoteLearnDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.IrPair;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemoteInfo;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemoteInfo.SwitchRemoteType;
import ir.obrimex.radkituniversal.utils.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlSwitchRemoteActivity extends AppCompatActivity {
    private static final String TAG = "ControlSwitchRemoteAct";
    /**
     * Request code for AddSwitchesActivity; onActivityResult handles only results carrying this
     * code.
     */
    private static final int ADD_OUTPUT_REQUEST = 1;

    /**
     * Extra keys read in onCreate as a room index and an appliance index. A missing key yields 0
     * from Bundle.getInt rather than failing.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private Context mContext;
    private DataReceiver mDataReceiver;
    private DataProvider mDataProvider;

    /**
     * Last tapped pair, button and switch image. Button 0 is the off side and any other value is
     * the on side.
     */
    private IrPair clickedPair;
    private int clickedPairButton;
    private ImageView clickedSwitchBackground;
    /**
     * Switches returned by the appliance; rows added here or removed here are saved afterwards
     * through saveHome.
     */
    private List<SwitchRemoteInfo> mSwitches;
    /**
     * Flattened rows shown by the adapter. updatePairs refills this same list object instead of
     * replacing it, since this instance is the one handed to the adapter.
     */
    private List<IrPair> mAllPairs;

    /**
     * Serials of devices owning at least one switch; DataReceiver drops broadcasts from any other
     * device.
     */
    private Set<String> mPresentDeviceSerials;
    private SwitchRemoteControlViewAdapter mAdapter;
    /**
     * Kept so saveLearningCode can dismiss the dialog once a learned code is stored.
     */
    SwitchRemoteLearnDialog mLearnDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the inflated layout already gets the default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_switch_remote);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            String title = getResources().getString(R.string.activity_control_switches);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);
        // Without extras the room and appliance cannot be resolved, so the activity closes.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mDataReceiver = new DataReceiver();

        int roomId = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceId = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        Appliance mAppliance = mDataProvider.getHome().getRoom(roomId).getAppliance(applianceId);

        if (actionBar != null) {
            actionBar.setTitle(mAppliance.getName());
        }

        // Only switch-remote appliances are handled here; any other appliance type closes the
        // screen.
        if (!(mAppliance instanceof SwitchRemote)) {
            finish();
            return;
        }

        mSwitches = ((SwitchRemote) mAppliance).getAllSwitches();
        // Gives each pair a weak link to its owning switch. Learning, code saving and removal all
        // walk from the tapped pair back to that switch.
        for (SwitchRemoteInfo info : mSwitches) {
            List<IrPair> pairs = info.getIrPairs();
            for (IrPair pair : pairs) {
                pair.setParent(new WeakReference<>(info));
            }
        }

        mAllPairs = new ArrayList<>();
        // Both lists are filled before the adapter is created, so the first layout already shows
        // every row and replies are already filtered.
        updatePairs();
        updatePresentDevicesList();

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view_switches);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // SwitchManipulation receives row taps, edits and removals from the adapter.
        mAdapter = new SwitchRemoteControlViewAdapter(this, mAllPairs, new SwitchManipulation());
        mRecyclerView.setAdapter(mAdapter);
        setupBackground();
    }

    /**
     * Picks the landscape or portrait variant of the background drawable from the current
     * orientation.
     */
    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    /**
     * Concatenates each switch's pairs in list order. For example, switches holding 1 and 3 pairs
     * give 4 rows, and the first switch's pair comes first.
     */
    private void updatePairs() {
        mAllPairs.clear();
        for (SwitchRemoteInfo info : mSwitches) {
            mAllPairs.addAll(info.getIrPairs());
        }
    }

    /**
     * The set removes duplicates, so two switches wired to the same device add a single serial.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchRemoteInfo info : mSwitches) {
            mPresentDeviceSerials.add(info.getDeviceSerial());
        }
    }

    /**
     * Each dialog callback sends a misc command to the device that owns the tapped pair. Each one
     * does nothing if the connection service is not running.
     */
    void setupLearningDialog(String title) {
        mLearnDialog = SwitchRemoteLearnDialog.newInstance(title);
        mLearnDialog.setDialogListener(new SwitchRemoteLearnDialog.LearningRemoteDialogListener() {
            @Override
            public void onDialogAcceptClick(SwitchRemoteLearnDialog dialog) {
                if (ConnectionService.getInstance() == null)
                    return;
                String token = "xxxyyy";
                ConnectionService.getInstance().send(clickedPair.getDeviceSerial(), CommandFactory.makeRemoteMisc(token, Constants.MISC_LEARN_ACCEPT));
            }

            @Override
            public void onDialogNegativeClick(SwitchRemoteLearnDialog dialog) {
                // Cancel is sent only while the dialog reports that learning is in progress;
                // closing an idle dialog sends nothing.
                if (!dialog.isLearning() || ConnectionService.getInstance() == null)
                    return;
                String token = "xxxyyy";
                ConnectionService.getInstance().send(clickedPair.getDeviceSerial(), CommandFactory.makeRemoteMisc(token, Constants.MISC_LEARN_CANCEL));
            }

            @Override
            public void onDialogLearnClick(SwitchRemoteLearnDialog dialog) {
                if (ConnectionService.getInstance() == null)
                    return;

                String token = "xxxyyy";
                byte learnVal;
                // Reads the owning switch through the weak link set in onCreate, because the learn
                // command depends on the switch model.
                SwitchRemoteInfo parentSwitch = (SwitchRemoteInfo) clickedPair.getParent().get();
                SwitchRemoteType remoteType = parentSwitch.getSwitchType();

                // learn command code depends on the switch model
                switch (remoteType) {
                    case General:
                        learnVal = Constants.MISC_GENERAL_RADIO;
                        break;
                    case TC2_1:
                        learnVal = Constants.MISC_TC2_1;
                        break;
                    case TC2_2:
                        learnVal = Constants.MISC_TC2_2;
                        break;
                    case TC2_3:
                        learnVal = Constants.MISC_TC2_3;
                        break;
                    default:
                        learnVal = (byte) -1;
                        break;
                }

                byte[] learnCmd = CommandFactory.makeRemoteMisc(token, learnVal);
                ConnectionService.getInstance().send(clickedPair.getDeviceSerial(), learnCmd);
            }
        });

        mLearnDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Blank or whitespace-only input is ignored. A valid name is saved and only row pos is
     * redrawn.
     */
    private void renameSwitchDialog(final IrPair irPair, final int pos) {
        String dialogTitle = getString(R.string.dialog_title_switch_name);
        String defValue = "";
        SimpleTextDialog mNameDialog = SimpleTextDialog.newInstance(defValue, dialogTitle);
        mNameDialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog mNameDialog) {
                String text = mNameDialog.getText().trim();
                if (text.isEmpty())
                    return;

                irPair.setPairName(text);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog mNameDialog) {
            }
        });

        if (getFragmentManager() == null)
            return;

        mNameDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Asks AddSwitchesActivity for a switch model and device. Both extras are strings, and the
     * variable apt is reused for the second one.
     */
    private void addOutput() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        String apt = ObrimexDeviceType.UniversalRemote.toString();
        intent.putExtra("DEVICE_TYPE_KEY", apt);

        apt = "CLASS_SWITCH_REMOTE_KEY";
        intent.putExtra("APPLIANCE_TYPE_KEY", apt);
        startActivityForResult(intent, ADD_OUTPUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;

        if (data == null)
            return;

        Bundle extras = data.getExtras();
        if (extras == null)
            return;

        switch (requestCode) {
            case ADD_OUTPUT_REQUEST: {
                String handleId = extras.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
                List<Integer> mList = extras.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");
                if (mList == null || mList.size() == 0)
                    return;

                // Only the first number in the returned list is used. Numbers 1 to 4 select
                // General, TC2_1, TC2_2 or TC2_3, and any other number falls back to General named
                // "Unknown".
                int sw_no = mList.get(0);
                SwitchRemoteType sw_type;
                String name;

                switch (sw_no) {
                    case 1:
                        sw_type = SwitchRemoteType.General;
                        name = "عمومی";
                        break;
                    case 2:
                        sw_type = SwitchRemoteType.TC2_1;
                        name = "TC2-1";
                        break;
                    case 3:
                        sw_type = SwitchRemoteType.TC2_2;
                        name = "TC2-2";
                        break;
                    case 4:
                        sw_type = SwitchRemoteType.TC2_3;
                        name = "TC2-3";
                        break;
                    default:
                        sw_type = SwitchRemoteType.General;
                        name = "Unknown";
                        break;
                }

                // After appending the new switch, the rows, the adapter and the serial set are
                // refreshed before saving, so replies from its device are accepted at once.
                SwitchRemoteInfo info = new SwitchRemoteInfo(0, name, sw_type, handleId);
                mSwitches.add(info);
                updatePairs();
                mAdapter.notifyDataSetChanged();
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
            break;
            default:
                break;
        }
    }

    /**
     * irData holds count blocks of unit bytes each. The model fixes the expected count: General 1,
     * TC2_1 2, TC2_2 4, TC2_3 6. On any mismatch the method returns without saving or dismissing
     * the dialog.
     */
    void saveLearningCode(int unit, int countMax, byte[] irData) {
        byte[] firstHalf = new byte[unit];
        byte[] secondHalf = new byte[unit];
        byte[] third = new byte[unit];
        byte[] fourth = new byte[unit];
        byte[] fifth = new byte[unit];
        byte[] sixth = new byte[unit];
        int count = countMax;
        SwitchRemoteInfo clickedSwitch = (SwitchRemoteInfo) clickedPair.getParent().get();
        SwitchRemoteType sw_type = clickedSwitch.getSwitchType();

        switch (sw_type) {
            case General: {
                if (count != 1)
                    return;

                byte[] irOneCode = new byte[unit];
                System.arraycopy(irData, 0, irOneCode, 0, unit);
                // General learns one code at a time, and it goes to whichever side was tapped.
                if (clickedPairButton == 0) {
                    clickedPair.setOffValue(irOneCode);
                } else {
                    clickedPair.setOnValue(irOneCode);
                }
            }
            break;

            // Two blocks: the first becomes the tapped pair's on code and the second its off code.
            case TC2_1: {
                if (count != 2)
                    return;

                System.arraycopy(irData, 0, firstHalf, 0, unit);
                System.arraycopy(irData, unit, secondHalf, 0, unit);

                clickedPair.setOnValue(firstHalf);
                clickedPair.setOffValue(secondHalf);
            }
            break;

            // Fills the first two pairs of the owning switch whatever pair was tapped. For
            // example, with unit 10 and 40 bytes, bytes 0-9 and 10-19 are pair 0 on/off, and 20-29
            // and 30-39 are pair 1 on/off.
            case TC2_2: {
                if (count != 4)
                    return;

                System.arraycopy(irData, 0, firstHalf, 0, unit);
                System.arraycopy(irData, unit, secondHalf, 0, unit);
                System.arraycopy(irData, 2 * unit, third, 0, unit);
                System.arraycopy(irData, 3 * unit, fourth, 0, unit);

                IrPair n1, n2;
                SwitchRemoteInfo parentRemoteSwitch = (SwitchRemoteInfo) clickedPair.getParent().get();
                List<IrPair> pairs = parentRemoteSwitch.getIrPairs();

                n1 = pairs.get(0);
                n1.setOnValue(firstHalf);
                n1.setOffValue(secondHalf);

                n2 = pairs.get(1);
                n2.setOnValue(third);
                n2.setOffValue(fourth);
            }
            break;

            // Same layout as TC2_2 extended to three pairs, with blocks 4 and 5 becoming pair 2
            // on/off.
            case TC2_3: {
                if (count != 6)
                    return;

                System.arraycopy(irData, 0, firstHalf, 0, unit);
                System.arraycopy(irData, unit, secondHalf, 0, unit);
                System.arraycopy(irData, 2 * unit, third, 0, unit);
                System.arraycopy(irData, 3 * unit, fourth, 0, unit);
                System.arraycopy(irData, 4 * unit, fifth, 0, unit);
                System.arraycopy(irData, 5 * unit, sixth, 0, unit);

                IrPair n1, n2, n3;
                SwitchRemoteInfo parentRemoteSwitch = (SwitchRemoteInfo) clickedPair.getParent().get();
                List<IrPair> pairs = parentRemoteSwitch.getIrPairs();

                n1 = pairs.get(0);
                n1.setOnValue(firstHalf);
                n1.setOffValue(secondHalf);

                n2 = pairs.get(1);
                n2.setOnValue(third);
                n2.setOffValue(fourth);

                n3 = pairs.get(2);
                n3.setOnValue(fifth);
                n3.setOffValue(sixth);
            }
            break;
        }

        // Reached only when the block count matched the switch model, so the dialog closes only
        // after a full set of codes is stored.
        mDataProvider.saveHome();
        mLearnDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("ir.obrimex.mqtt.data");
        localIntentFilter.addAction("ir.obrimex.tcp.data");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mDataReceiver, localIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mDataReceiver, localIntentFilter);
        }

        if (mSwitches != null && mSwitches.size() != 0 && ConnectionService.getInstance() == null) {
            Intent intent = new Intent(this, ConnectionService.class);
            this.startService(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(this.mDataReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (Settings.isAdminViewEnabled(this))
            inflater.inflate(R.menu.add_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_add) {
            addOutput();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

    public class SwitchManipulation implements SwitchRemoteControlViewAdapter.SwitchRemoteManipulationListener {
        @Override
        public void onClick(IrPair irPair, int button, ImageView imageViewSwitchBack, int pos) {
            clickedPair = irPair;
            clickedPairButton = button;
            clickedSwitchBackground = imageViewSwitchBack;
            byte[] cmdCode;

            if (button == 0) {
                cmdCode = irPair.getOffValue();
            } else {
                cmdCode = irPair.getOnValue();
            }

            if (cmdCode == null) {
                setupLearningDialog("0");
            } else {
                if (ConnectionService.getInstance() == null)
                    return;
                String token = "xxxyyy";
                byte[] sendCmd = CommandFactory.makeRemoteControl(token, cmdCode);
                ConnectionService.getInstance().send(clickedPair.getDeviceSerial(), sendCmd);
                imageViewSwitchBack.setImageResource(R.drawable.switch_back_blue);
            }
        }

        @Override
        public void onEdit(IrPair irPair, int pos) {
            renameSwitchDialog(irPair, pos);
        }

        @Override
        public void onRemove(IrPair irPair, int pos) {
            mSwitches.remove(irPair.getParent().get());
            updatePairs();
            updatePresentDevicesList();

            mAdapter.notifyDataSetChanged();
            mDataProvider.saveHome();
        }
    }

    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction == null)
                return;

            String deviceHandle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            ObrimexDevice device = this.getDevice(deviceHandle);
            if (device == null)
                return;

            byte[] responseData = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (responseData == null)
                return;

            if (intentAction.equals("ir.obrimex.mqtt.data")) {
                if (responseData.length > 2 && this.checkMqttToken(device, responseData, 0)) {
                    if (responseData[2] == 1) {
                        this.handleStatusCode(device, responseData, 3);
                    }
                }
            } else if (intentAction.equals("ir.obrimex.tcp.data")) {
                if (responseData.length > 0 && responseData[0] == 1) {
                    this.handleStatusCode(device, responseData, 1);
                }
            }

            Log.i(TAG, "onReceive data: "
                    + " action: " + intent.getAction());
        }

        /**
         * Resolves the handle as a serial in the home, then accepts the device only if its serial
         * is in mPresentDeviceSerials.
         */
        private ObrimexDevice getDevice(String deviceHandle) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (device == null)
                return null;

            for (String serial : mPresentDeviceSerials) {
                if (serial.equals(device.getSerialNumber())) {
                    return device;
                }
            }

            return null;
        }

        private List<SwitchRemoteInfo> getDeviceSwitches(ObrimexDevice device) {
            List<SwitchRemoteInfo> mList = new ArrayList<>();
            for (SwitchRemoteInfo info : mSwitches) {
                if (info.getDeviceSerial().equals(device.getSerialNumber())) {
                    mList.add(info);
                }
            }

            return mList;
        }

        /**
         * Compares the two payload bytes at index with bytes 4 and 5 of the device's internet
         * token. Bus devices use their bus master's token instead. A token shorter than 6 bytes or
         * an out-of-range index fails the check.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] mqttData, int index) {
            List<SwitchRemoteInfo> mList = getDeviceSwitches(device);
            if (mList.size() == 0)
                return false;

            String internetToken = device.getInternetToken();
            byte[] kitToken = internetToken.getBytes();

            // bus devices use the token of their bus master
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                String busMasterSerial = device.getBusMasterDeviceSerial();
                kitToken = mDataProvider.getHome().getDeviceBySerial(busMasterSerial).getInternetToken().getBytes();
            }

            if (kitToken.length < 6 || index < 0 || index + 1 >= mqttData.length)
                return false;

            byte localToken1 = kitToken[4];
            byte localToken2 = kitToken[5];

            return (mqttData[index] == localToken1 && mqttData[index + 1] == localToken2);
        }

        /**
         * Layout from startIndex is a unit-size byte, a count byte, then count times unit code
         * bytes. For example, [3, 2, a, b, c, d, e, f] gives unit 3, count 2 and 6 code bytes. A
         * zero unit carries no codes and only recolors.
         */
        private void handleStatusCode(ObrimexDevice device, byte[] arrayOut, int startIndex) {
            List<SwitchRemoteInfo> mList = getDeviceSwitches(device);
            if (mList.size() == 0)
                return;

            if (clickedPair == null || clickedSwitchBackground == null)
                return;

            if (startIndex < 0 || startIndex >= arrayOut.length)
                return;

            int startOfSensitivity = startIndex;
            int startOfCountMax;
            int startOfOldData;

            byte mySensitivity = arrayOut[startOfSensitivity];
            if ((mySensitivity & 0xff) > 0) {
                // Read as unsigned, so 0x80 means 128. The count byte stays signed, which is why
                // negative counts are rejected below.
                int sensitivity = mySensitivity & 0xff;
                startOfCountMax = startOfSensitivity + 1;
                if (startOfCountMax >= arrayOut.length)
                    return;
                byte countMax = arrayOut[startOfCountMax];
                startOfOldData = startOfCountMax + 1;
                int lengthOfOldData = countMax * sensitivity;
                if (countMax < 0 || lengthOfOldData > arrayOut.length - startOfOldData)
                    return;
                byte[] irData = new byte[lengthOfOldData];
                System.arraycopy(arrayOut, startOfOldData, irData, 0, lengthOfOldData);
                saveLearningCode(sensitivity, countMax, irData);
            }

            // Recoloring happens whether or not codes arrived: red for the off side and green for
            // the on side, replacing the blue set when the command was sent.
            if (clickedPairButton == 0) {
                clickedSwitchBackground.setImageResource(R.drawable.switch_back_red);
            } else {
                clickedSwitchBackground.setImageResource(R.drawable.switch_back_green);
            }
        }
    }
}
