/*
 * Shows and controls one power-plant appliance, picked by room and appliance index from the intent
 * extras, and keeps its single PowerPlantInfo output in mOutput. User actions on the switch and
 * the circular seek bar write mode or temperature difference into mOutput and send a control
 * command through ConnectionService, which marks the output pending. Replies arrive as broadcasts
 * to DataReceiver while the activity is resumed; it filters them by device serial, parses the
 * status bytes into mOutput and calls updateView to redraw. An admin-only menu item opens
 * AddSwitchesActivity to bind a new output, which is saved and immediately asked for its status.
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
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.PowerPlantInfo;
import ir.obrimex.radkituniversal.utils.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class ControlPowerPlantActivity extends AppCompatActivity {

    /**
     * Extra keys the caller must set; onCreate reads both with Bundle.getInt, so a missing key
     * resolves to index 0.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private static final String TAG = "ControlPlantActivity";


    /**
     * Request code that tells onActivityResult the result came from the output picker launched by
     * addOutput.
     */
    private static final int ADD_SWITCH_REQUEST = 1;

    private Context mContext;

    private DataProvider mDataProvider;
    private DataReceiver mDataReceiver;
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    /**
     * Serials whose broadcasts this screen accepts; updatePresentDevicesList keeps it at no more
     * than one entry, the serial of mOutput.
     */
    private Set<String> mPresentDeviceSerials;

    private View mRootLayout;
    private TextView mViewDeviceSerial;
    private TextView mTorchStatus;
    private SwitchCompat mPowerPlantStatus;
    private CircularSeekBar mSeekBarOutputValue;
    private TextView mTextOutputValue;
    private TextView mTxtLog;
    private View mControlBorder;
    /**
     * Kept in a field so updateView can detach and reattach the same listener around programmatic
     * setChecked calls.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchListener;

    private PowerPlant mPowerPlant;
    /**
     * The output all views reflect and all commands are built from; null when the appliance has no
     * output bound yet, in which case updateView hides the root layout.
     */
    private PowerPlantInfo mOutput;

    private TextView mSetTemperature;
    private TextView mInsideTemperature;
    private TextView mOutsideTemperature;
    private TextView mPumpStatus1;
    private TextView mReturnTemperature1;
    private TextView mPumpStatus2;
    private TextView mReturnTemperature2;
    private TextView mPumpStatus3;
    private TextView mReturnTemperature3;

    /**
     * Whole-degree value taken from the seek bar while dragging; it is only sent when the touch
     * ends.
     */
    private float mRoundedSetTemperature;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font interception is set up before setContentView so the inflated layout picks up the
        // default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_power_plant);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = ControlPowerPlantActivity.this;

        mDataProvider = DataProvider.getInstance(this);

        // The log view is looked up before the extras check, so it exists even on the paths that
        // finish early.
        mTxtLog = findViewById(R.id.txt_log);

        Bundle bundle = getIntent().getExtras();

        // Without extras there is no room or appliance to show, so the activity closes before
        // creating receivers.
        if (bundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);
        mPresentDeviceSerials = new HashSet<>();
        Appliance appliance = mDataProvider.getHome()
                .getRoom(roomIndex)
                .getAppliance(applianceIndex);

        // The title is replaced with the appliance name before the type check, so it is set even
        // for an appliance that is about to be rejected.
        if (actionBar != null) {
            actionBar.setTitle(appliance.getName());
        }

        // Only PowerPlant appliances have the PowerPlantInfo output this screen drives; any other
        // type closes the activity.
        if (!(appliance instanceof PowerPlant)) {
            finish();
            return;
        }

        mPowerPlant = (PowerPlant)appliance;
        // Output values are reset on entry so stale readings are not drawn before the first status
        // reply.
        mPowerPlant.resetOutputValues();
        mOutput = mPowerPlant.getOutput();

        // Must run after mOutput is set, since the serial filter is built from it; a null output
        // leaves the set empty.
        updatePresentDevicesList();

        mRootLayout = findViewById(R.id.layout_root);
        mViewDeviceSerial = findViewById(R.id.text_view_device_serial);
        mTorchStatus = findViewById(R.id.text_torch_status);
        mPowerPlantStatus = findViewById(R.id.switch_power_plant_status);
        mSeekBarOutputValue = findViewById(R.id.seek_bar_output_value);
        mTextOutputValue = findViewById(R.id.text_view_output_value);
        mSetTemperature = findViewById(R.id.text_view_sett_temp);
        mInsideTemperature = findViewById(R.id.text_view_inside_temperature);
        mOutsideTemperature = findViewById(R.id.text_view_outside_temperature);
        mPumpStatus1 = findViewById(R.id.text_view_pump_status_1);
        mReturnTemperature1 = findViewById(R.id.text_view_return_temperature_1);
        mPumpStatus2 = findViewById(R.id.text_view_pump_status_2);
        mReturnTemperature2 = findViewById(R.id.text_view_return_temperature_2);
        mPumpStatus3 = findViewById(R.id.text_view_pump_status_3);
        mReturnTemperature3 = findViewById(R.id.text_view_return_temperature_3);


        // The seek bar doubles as the border whose background flags a pending command.
        mControlBorder = mSeekBarOutputValue;

        // All views must be found before this call because updateView writes to every one of them;
        // listeners are attached afterwards so the initial drawing fires no commands.
        updateView();
        setupActions();
        setupBackground();
    }

    private void setupBackground() {

        // Picks a landscape or portrait background from the current orientation; it runs once per
        // activity creation.
        View v = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            v.setBackgroundResource(R.drawable.back_10a_light);
        }
    }


    /**
     * Rebuilds the accepted-serial set from the current output; it returns without clearing when
     * mOutput is null, so the set keeps its previous content.
     */
    private void updatePresentDevicesList() {

        if (mOutput == null) {
            return;
        }

        mPresentDeviceSerials.clear();
        mPresentDeviceSerials.add(mOutput.getDeviceSerial());
    }


    private void setupActions() {

        // Checked maps to AUTO and unchecked to OFF; every user toggle sends a command at once.
        mSwitchListener = (buttonView, isChecked) -> {
            mOutput.setMode(isChecked ? PowerPlantInfo.PlantMode.AUTO : PowerPlantInfo.PlantMode.OFF);
            sendCommand(mOutput);
        };

        mPowerPlantStatus.setOnCheckedChangeListener(mSwitchListener);

        // Progress is limited to 20, so the difference sent ranges up to 20 whole units.
        mSeekBarOutputValue.setMax(20);
        mSeekBarOutputValue.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar,
                                          float progress, boolean fromUser) {

                // The float progress is cut to an integer, for example 3.7 becomes 3, so the label
                // and the later command use whole values.
                mRoundedSetTemperature = (int) progress;

                // Positive values get an explicit plus sign, for example 3 shows as "+3", while 0
                // shows as "0".
                mTextOutputValue.setText(MessageFormat.format(

                        (mRoundedSetTemperature > 0) ?
                                "{0,number,+#}" :
                                "{0,number,#}",
                        mRoundedSetTemperature));

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                // Sending happens only on release, so dragging through many values produces one
                // command with the final value.
                mOutput.setDiffTemp(mRoundedSetTemperature);
                sendCommand(mOutput);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });
    }

    /**
     * Builds a power-plant control command from the given output's mode value and its difference
     * temperature cast to int, and sends it to that output's device serial. With no running
     * service it returns before marking anything pending.
     */
    private void sendCommand(PowerPlantInfo output) {
        if (ConnectionService.getInstance() == null) return;

        ConnectionService.getInstance().send(output.getDeviceSerial(),
                CommandFactory.makePowerPlantControl("xxxyyy",
                    (byte)9, (byte)output.getMode().getValue(), 0, (int) output.getDiffTemp()));

        // The pending state makes updateView show the blue border and skip redrawing values until
        // a status reply overwrites the status.
        mOutput.setStatus(PowerPlantInfo.Status.PENDING);
        updateView();
    }


    /**
     * Redraws every view from mOutput; called on creation, after each sent command, after a new
     * output is bound and after each parsed status reply.
     */
    private void updateView() {

        if (mOutput == null) {
            mRootLayout.setVisibility(View.GONE);
            return;
        }

        mViewDeviceSerial.setText(MessageFormat.format("S/{0}",
                mOutput.getDeviceSerial()));

        mRootLayout.setVisibility(View.VISIBLE);

        // The border is cleared first so it stays only while the status is PENDING.
        mControlBorder.setBackgroundResource(0);

        switch(mOutput.getStatus()) {
            case ON:
                mTorchStatus.setText("روشن");
                break;

            case OFF:
                mTorchStatus.setText("خاموش");
                break;

            // Returns early, so the switch, seek bar and readings keep their last drawn values
            // while a command is outstanding.
            case PENDING:
                mControlBorder.setBackgroundResource(R.drawable.bg_rounded_stroke_blue);
                return;

            // An unknown status blanks every reading with a dash and leaves the switch and seek
            // bar untouched.
            case UNKNOWN:
                mTorchStatus.setText("-");
                mSetTemperature.setText("-");
                mInsideTemperature.setText("-");
                mOutsideTemperature.setText("-");
                mPumpStatus1.setText("-");
                mPumpStatus2.setText("-");
                mPumpStatus3.setText("-");
                mReturnTemperature1.setText("-");
                mReturnTemperature2.setText("-");
                mReturnTemperature3.setText("-");
                return;
        }

        // The listener is removed around setChecked so reflecting the device state does not send a
        // command back to the device.
        switch (mOutput.getMode()) {
            case OFF:
                mPowerPlantStatus.setOnCheckedChangeListener(null);
                mPowerPlantStatus.setChecked(false);
                mPowerPlantStatus.setOnCheckedChangeListener(mSwitchListener);
                break;

            case AUTO:
                mPowerPlantStatus.setOnCheckedChangeListener(null);
                mPowerPlantStatus.setChecked(true);
                mPowerPlantStatus.setOnCheckedChangeListener(mSwitchListener);
                break;
        }

        // Redraws the seek bar from the stored difference, which also resets any position the user
        // dragged to without it being confirmed.
        mSeekBarOutputValue.setProgress(mOutput.getDiffTemp());

        mTextOutputValue.setText(MessageFormat.format(
                (mOutput.getDiffTemp() > 0) ?
                        "{0,number,+#}" : "{0,number,#}",
                mOutput.getDiffTemp()));

        mSetTemperature.setText(MessageFormat.format("{0} °C", mOutput.getSettTemp()));
        mInsideTemperature.setText(MessageFormat.format("{0} °C", mOutput.getInsideTemperature()));
        mOutsideTemperature.setText(MessageFormat.format("{0} °C", mOutput.getOutsideTemperature()));


        // Either Float.MIN_VALUE or -64 in a reading is shown as a dash instead of a number; each
        // of the next checks applies the same rule after the formatted text was written.
        if (mOutput.getSettTemp() == Float.MIN_VALUE || mOutput.getSettTemp() == -64) {
            mSetTemperature.setText("-");
        }

        if (mOutput.getInsideTemperature() == Float.MIN_VALUE || mOutput.getInsideTemperature() == -64) {
            mInsideTemperature.setText("-");
        }

        if (mOutput.getOutsideTemperature() == Float.MIN_VALUE || mOutput.getOutsideTemperature() == -64) {
            mOutsideTemperature.setText("-");
        }


        // A pump value of exactly 1 gets the first label; any other value, including 0 or
        // negatives, gets the second.
        mPumpStatus1.setText(MessageFormat.format("{0}",  mOutput.getPumpStatus1() == 1 ? "روشن" : "خاموش"));
        mPumpStatus2.setText(MessageFormat.format("{0}",  mOutput.getPumpStatus2() == 1 ? "روشن" : "خاموش"));
        mPumpStatus3.setText(MessageFormat.format("{0}",  mOutput.getPumpStatus3() == 1 ? "روشن" : "خاموش"));
        mReturnTemperature1.setText(MessageFormat.format("{0} °C",  mOutput.getReturnTemperature1()));
        mReturnTemperature2.setText(MessageFormat.format("{0} °C",  mOutput.getReturnTemperature2()));
        mReturnTemperature3.setText(MessageFormat.format("{0} °C",  mOutput.getReturnTemperature3()));


        if (mOutput.getReturnTemperature1() == Float.MIN_VALUE || mOutput.getReturnTemperature1() == -64) {
            mReturnTemperature1.setText("-");
        }

        if (mOutput.getReturnTemperature2() == Float.MIN_VALUE || mOutput.getReturnTemperature2() == -64) {
            mReturnTemperature2.setText("-");
        }

        if (mOutput.getReturnTemperature3() == Float.MIN_VALUE || mOutput.getReturnTemperature3() == -64) {
            mReturnTemperature3.setText("-");
        }

    }


    /**
     * Opens the picker for thermostat-type devices with the power-plant appliance key; the choice
     * comes back through onActivityResult with ADD_SWITCH_REQUEST.
     */
    private void addOutput() {

        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.Thermostat.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_POWER_PLANT_KEY");
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, missing data or missing extras leave the current output untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }


        Bundle bundle = data.getExtras();

        if (bundle == null) {
            return;
        }

        // A single output was picked from the switches list
        if (requestCode == ADD_SWITCH_REQUEST) {

            String deviceHandle = bundle.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");

            ArrayList<Integer> devices = bundle.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");

            // Exactly one output number is required; an empty list or several picks are ignored.
            if (devices == null || devices.size() != 1) {
                return;
            }

            Integer outputNo = devices.get(0);

            // The output is named after its number, for example output 2 is named "2".
            String name = String.valueOf(outputNo);

            PowerPlantInfo output =
                    new PowerPlantInfo(outputNo, name, deviceHandle);

            // The new output replaces the old one both here and on the appliance, then the serial
            // filter is rebuilt before saving so incoming broadcasts for the new device are
            // accepted.
            mOutput = output;
            mPowerPlant.setOutput(output);
            updatePresentDevicesList();
            mDataProvider.saveHome();
            updateView();

            // Send status request command
            ConnectionService.getInstance().send(deviceHandle,
                    CommandFactory.makeRequestStatus("xxxyyy",
                            Constants.REQUEST_STATUS_CURRENT_STATUS));
        }
    }


    private void makeToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {

        super.onResume();

        // Receivers are registered on every resume and unregistered in onPause, so broadcasts are
        // only handled while the activity is in the foreground and each registration is paired
        // with one unregistration.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.tcp.connected");
        intentFilter.addAction("ir.obrimex.tcp.connect.failed");
        intentFilter.addAction("ir.obrimex.tcp.disconnected");
        intentFilter.addAction("ir.obrimex.mqtt.connected");
        intentFilter.addAction("ir.obrimex.mqtt.device.connected");
        intentFilter.addAction("ir.obrimex.mqtt.connect.failed");
        intentFilter.addAction("ir.obrimex.mqtt.disconnected");

        // From API 33 a dynamic receiver must state its export flag; these broadcasts are kept to
        // the app.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(mConnectionStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mConnectionStatusReceiver, intentFilter);
        }

        final IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("ir.obrimex.mqtt.data");
        dataIntentFilter.addAction("ir.obrimex.tcp.data");

        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(mDataReceiver, dataIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDataReceiver, dataIntentFilter);
        }

        // With no bound output there is nothing to ask about, so no service start or status
        // request is made.
        if (mOutput == null) {
            return;
        }

        // Start the connection service if it is not running, otherwise request status
        if (ConnectionService.getInstance() == null) {
            Intent service = new Intent(this, ConnectionService.class);
            startService(service);
        } else {
            // Asks each accepted serial for its current status so the screen refreshes after
            // returning; the set holds at most one serial.
            for (String serial : mPresentDeviceSerials) {
                ConnectionService.getInstance().send(serial,
                        CommandFactory.makeRequestStatus("xxxyyy",
                                Constants.REQUEST_STATUS_CURRENT_STATUS));
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater menuInflater = getMenuInflater();

        // The add item exists only in admin view, so addOutput can only be reached there.
        if (Settings.isAdminViewEnabled(this)) {
            menuInflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            case R.id.item_add:
                addOutput();
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like back, returning to the previous screen instead of a parent
        // activity.
        super.onBackPressed();
        return true;
    }


    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }


    /**
     * Parses data broadcasts from both transports; MQTT payloads carry two token bytes before the
     * message type, so the status offset is 3 for MQTT and 1 for TCP.
     */
    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Drops broadcasts from devices not in the home or not matching the current output's
            // serial.
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));

            if (device == null) {
                return;
            }

            byte[] command = intent.getByteArrayExtra("DATA_BUNDLE_KEY");

            if (command == null || command.length == 0) {
                return;
            }

            if (action.equals("ir.obrimex.mqtt.data")) {

                // MQTT data must be longer than two bytes and carry the expected token, then byte
                // 2 is the message type; types 1 and 3 carry status.
                if (command.length > 2 && checkMqttToken(device, command, 0)) {

                    switch(command[2])
                    {
                        case 1:
                        case 3:
                        {
                            // Handle status
                            handleStatusCode(device, command, 3);
                        }
                        break;
                    }
                }

            } else if (action.equals("ir.obrimex.tcp.data")) {

                // TCP data has no token, so byte 0 is the message type directly, with the same
                // types 1 and 3 handled.
                switch(command[0])
                {
                    case 1:
                    case 3:
                    {
                        // Handle status
                        handleStatusCode(device, command, 1);
                    }
                    break;
                }
            }

            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }


        /**
         * Resolves the broadcast handle to a home device and accepts it only when its serial is in
         * mPresentDeviceSerials, so a null or unknown handle yields null.
         */
        private ObrimexDevice getDevice(String deviceHandle) {

            ObrimexDevice device =
                    mDataProvider.getHome().getDeviceBySerial(deviceHandle);

            if (device == null) {
                return null;
            }

            for (String serial: mPresentDeviceSerials) {
                if (serial.equals(device.getSerialNumber())) {
                    return device;
                }
            }

            return null;
        }


        /**
         * Wraps the current output in a list; the token check treats an empty list as no outputs
         * to match.
         */
        private List<PowerPlantInfo> getDeviceOutputs(ObrimexDevice device) {

            List<PowerPlantInfo> outputList = new ArrayList<>();
              outputList.add(mOutput);

            return outputList;
        }


        /**
         * Compares payload bytes 0 and 1 with bytes 4 and 5 of the device's internet token; for a
         * bus-connected device the bus master's token is used instead, and a missing bus master
         * rejects the message.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] command, int offset) {

            if (getDeviceOutputs(device).size() == 0) {
                return false;
            }

            byte[] token_EXT = device.getInternetToken().getBytes();

            // In case of bus connected device, check for bus master token
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice busMaster = mDataProvider.getHome()
                        .getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (busMaster == null) return false;
                token_EXT = busMaster.getInternetToken().getBytes();
            }

            return command[0] == token_EXT[4] &&
                    command[1] == token_EXT[5];
        }


        /**
         * Linear search by output number; returns null when none matches.
         */
        private PowerPlantInfo findOutputByNumber(int outputNo, List<PowerPlantInfo> outputList) {

            for (PowerPlantInfo output: outputList) {
                if (output.getOutputNo() == outputNo) {
                    return output;
                }
            }

            return null;
        }


        /**
         * The status code sits one byte after the offset, for example command[4] for MQTT and
         * command[2] for TCP; codes 6 and 7 carry a full reading.
         */
        private void handleStatusCode(ObrimexDevice device, byte[] command, int offset) {

            if (command.length <= offset + 1) {
                return;
            }

            final byte statusCode = command[offset + 1];

            switch(statusCode) {

                case (byte)6:
                case (byte)7:
                {
                    // Twelve bytes from the offset are needed, for example at least 15 for MQTT
                    // and 13 for TCP, or the reply is ignored.
                    if (command.length < offset + 12) {
                        return;
                    }

                    // Outside temperature is stored in half-degree steps, for example a byte of 45
                    // gives 22.5; the other readings are taken as whole signed bytes.
                    float outsideTemperature = command[offset]/2.0f;
                    final byte mode = command[offset + 2];
                    final byte setTemperature = command[offset + 3];
                    final byte diffTemperature = command[offset + 4];
                    final byte insideTemperature = command[offset + 5];
                    final byte returnTemperature1 = command[offset + 6];
                    final byte returnTemperature2 = command[offset + 7];
                    final byte returnTemperature3 = command[offset + 8];
                    final byte pumpStatus1 = command[offset + 9];
                    final byte pumpStatus2 = command[offset + 10];
                    final byte pumpStatus3 = command[offset + 11];

                    // Bytes are parsed before this check, but nothing is written when no output is
                    // bound.
                    if (mOutput == null) {
                        return;
                    }

                    mOutput.setOutsideTemperature(outsideTemperature);
                    // The status comes from the code itself, so this replaces the PENDING state
                    // set by sendCommand and lets updateView redraw the values.
                    mOutput.setStatus(PowerPlantInfo.Status.fromInteger(statusCode));
                    mOutput.setMode(PowerPlantInfo.PlantMode.fromInteger(mode));
                    mOutput.setSettTemp(setTemperature);
                    mOutput.setDiffTemp(diffTemperature);
                    mOutput.setInsideTemperature(insideTemperature);
                    mOutput.setReturnTemperature1(returnTemperature1);
                    mOutput.setReturnTemperature2(returnTemperature2);
                    mOutput.setReturnTemperature3(returnTemperature3);
                    mOutput.setPumpStatus1(pumpStatus1);
                    mOutput.setPumpStatus2(pumpStatus2);
                    mOutput.setPumpStatus3(pumpStatus3);

                    updateView();
                }
                break;

                // Any other status code only shows a toast and leaves mOutput and the views
                // unchanged.
                default:
                {
                    makeToast("تنظیمات مد کاری دستگاه بررسی شود");
                }
            }
        }
    }
}
