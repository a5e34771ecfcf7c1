/*
 * Shows and controls one fan-coil output of a thermostat device. onCreate resolves the appliance
 * from the room and appliance indices in the intent, takes its FanCoilInfo as mOutput and binds
 * the views. Taps and seek-bar releases change mOutput, send a control command through
 * ConnectionService, mark the output PENDING and redraw. Device status frames arrive as
 * broadcasts; DataReceiver keeps only frames from the output's own serial, decodes them into
 * mOutput and calls updateView. Receivers are registered in onResume and removed in onPause, and
 * onResume also asks the device for its status.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.FanCoilInfo;
import ir.obrimex.radkituniversal.model.appliances.HumidityInfo;
import ir.obrimex.radkituniversal.utils.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tankery.lib.circularseekbar.CircularSeekBar;

/**
 * Every handler in this activity, including both broadcast receivers, runs against the single
 * mOutput object, so a status frame can overwrite values the user has just changed but whose
 * command has not been answered yet.
 */
public class ControlFanCoilActivity extends AppCompatActivity {

    private static final String TAG = "ControlFanCoilActivity";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    private static final int ADD_SWITCH_REQUEST = 1;

    /**
     * Holds this activity itself; it is set in onCreate.
     */
    private Context mContext;
    private DataProvider mDataProvider;
    private View mRootLayout;
    private TextView mViewDeviceSerial;
    private TextView mTxtLog;
    private ImageView mBtnFanPower;
    private ImageView mBtnFanSpeed1;
    private ImageView mBtnFanSpeed2;
    private ImageView mBtnFanSpeed3;
    private ImageView mBtnFanSpeedAuto;
    private ImageView mBtnFanModeFan;
    private ImageView mBtnFanModeHeat;
    private ImageView mBtnFanModeCool;
    private ImageView mBtnFanModeAuto;
    private CircularSeekBar mSeekBarSetTemperature;
    /**
     * Last set temperature worked out by the seek-bar listener while dragging; it is written to
     * mOutput and sent only when the touch ends.
     */
    private float mRoundedSetTemperature;
    private TextView mSetTemperature;
    private TextView mOutsideTemperature;
    private TextView mInsideTemperature;
    private TextView mInsideHumidity;
    private ImageView mImageFanStatus;
    /**
     * The appliance loaded in onCreate; new outputs picked in AddSwitchesActivity are attached to
     * it and then saved with the home.
     */
    private FanCoil mFanCoil;

    /**
     * Holds at most the serial of mOutput; DataReceiver drops frames from any other device, and
     * onResume sends status requests only to these serials.
     */
    private Set<String> mPresentDeviceSerials;
    /**
     * Points at the power button, whose background shows the pending border; updateView clears it
     * on every pass.
     */
    private View mControlBorder;
    private DataReceiver mDataReceiver;
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    /**
     * Shared state for the screen: click handlers and DataReceiver write to it, and updateView
     * reads it. It may be null when the fan coil has no output yet.
     */
    private FanCoilInfo mOutput;

    public ControlFanCoilActivity() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets the Calligraphy interceptor set up in
        // onCreate replace fonts when views are inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The interceptor must be installed before setContentView, or the layout would be inflated
        // without the custom default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_fan_coil);

        Toolbar mToolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(mToolbar);
        final ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        mContext = this;
        // DataProvider is obtained as a shared instance, so the home, rooms and appliances read
        // here are the same objects that saveHome later persists.
        mDataProvider = DataProvider.getInstance(this);
        mTxtLog = findViewById(R.id.txt_log);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no room or appliance index to look up, so the activity closes at
        // once.
        if (extras == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = extras.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = extras.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        // The indices are trusted as given; getRoom and getAppliance receive them unchecked.
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (mActionBar != null) {
            mActionBar.setTitle(appliance.getName());
        }
        // The title is already set from the appliance name, but only a FanCoil can be controlled
        // here, so any other appliance closes the screen.
        if (!(appliance instanceof FanCoil)) {
            finish();
            return;
        }

        mFanCoil = (FanCoil) appliance;

        // initialize output values
        mFanCoil.resetOutputValues();
        // mOutput may be null here; updatePresentDevicesList and updateView both handle that case,
        // and updateView then hides the whole layout.
        mOutput = mFanCoil.getOutput();

        // Needs mPresentDeviceSerials created above and mOutput set, otherwise the serial set
        // would stay empty and every incoming frame would be dropped.
        updatePresentDevicesList();

        // get UI views
        mRootLayout = findViewById(R.id.layout_root);
        mViewDeviceSerial = findViewById(R.id.text_view_device_serial);
        mBtnFanPower = findViewById(R.id.image_view_power);
        mBtnFanSpeed1 = findViewById(R.id.image_view_fan_1);
        mBtnFanSpeed2 = findViewById(R.id.image_view_fan_2);
        mBtnFanSpeed3 = findViewById(R.id.image_view_fan_3);
        mBtnFanSpeedAuto = findViewById(R.id.image_view_fan_auto);
        mBtnFanModeFan = findViewById(R.id.image_view_fan_mode_fan);
        mBtnFanModeHeat = findViewById(R.id.image_view_fan_mode_heat);
        mBtnFanModeCool = findViewById(R.id.image_view_fan_mode_cool);
        mBtnFanModeAuto = findViewById(R.id.image_view_fan_mode_auto);
        mSeekBarSetTemperature = findViewById(R.id.seek_bar_output_value);
        mSetTemperature = findViewById(R.id.text_view_sett_temp);
        mOutsideTemperature = findViewById(R.id.text_view_outside_temperature);
        mInsideTemperature = findViewById(R.id.text_view_inside_temperature);
        mInsideHumidity = findViewById(R.id.text_view_inside_humidity);
        mImageFanStatus = findViewById(R.id.image_view_fan_status);
        mControlBorder = mBtnFanPower;

        // Must run after all views are found, because it reads or changes every one of them.
        updateView();

        setupActions();
        setupBackground();
    }


    /**
     * Picks the landscape or portrait background for the current orientation each time the
     * activity is created.
     */
    private void setupBackground() {
        View rootView = findViewById(R.id.root_layout);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setBackgroundResource(R.drawable.back_10a_light_land);
        } else {
            rootView.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    /**
     * Replaces the set's contents with the single serial of mOutput; with no output the set is
     * left as it was.
     */
    private void updatePresentDevicesList() {
        if (mOutput == null) return;
        mPresentDeviceSerials.clear();
        mPresentDeviceSerials.add(mOutput.getDeviceSerial());
    }

    /**
     * Each button updates one field of mOutput, tints itself with the press filter and sends the
     * whole output state; sendCommand then sets PENDING, so updateView returns early and the tint
     * stays until the next status frame redraws the buttons.
     */
    private void setupActions() {
        // Only ON and OFF are flipped; the command is sent whichever status was read.
        mBtnFanPower.setOnClickListener(v -> {
            FanCoilInfo.FanStatus fanStatus = mOutput.getFanStatus();
            switch (fanStatus) {
                case ON: mOutput.setFanStatus(FanCoilInfo.FanStatus.OFF); break;
                case OFF: mOutput.setFanStatus(FanCoilInfo.FanStatus.ON); break;
            }
            sendCommand(mOutput);
        });
        mBtnFanSpeed1.setOnClickListener(v -> {
            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.LOW);
            mBtnFanSpeed1.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });
        mBtnFanSpeed2.setOnClickListener(v -> {
            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.MEDIUM);
            mBtnFanSpeed2.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });
        mBtnFanSpeed3.setOnClickListener(v -> {
            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.FAST);
            mBtnFanSpeed3.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });
        mBtnFanSpeedAuto.setOnClickListener(v -> {
            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.AUTO);
            mBtnFanSpeedAuto.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });

        mBtnFanModeFan.setOnClickListener(v -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.FAN);
            mBtnFanModeFan.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });
        mBtnFanModeHeat.setOnClickListener(v -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.HEATER);
            mBtnFanModeHeat.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });
        mBtnFanModeCool.setOnClickListener(v -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.COOLER);
            mBtnFanModeCool.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });
        mBtnFanModeAuto.setOnClickListener(v -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.AUTO);
            mBtnFanModeAuto.setColorFilter(0x78FFFFFF);
            sendCommand(mOutput);
        });

        // The bar covers 30 degrees on top of a 10 degree base, so set temperatures run from 10 to
        // 40.
        mSeekBarSetTemperature.setMax(30.0f);
        mSeekBarSetTemperature.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            // Worked example: progress 12.3 gives 12 + 0.0 + 10 = 22.0, and 12.7 gives 12 + 0.5 +
            // 10 = 22.5; a fraction of exactly 0.5 stays a half degree.
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // round to half degrees, offset by the 10 degree minimum
                mRoundedSetTemperature = (int) progress + ((progress  - (int) progress) < 0.5 ? 0.0f : 0.5f) + 10;
                mSetTemperature.setText(MessageFormat.format("{0,number,#.0}", mRoundedSetTemperature));
            }

            // Sending only on release avoids one command per drag step; the last rounded value is
            // the one sent.
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                mOutput.setSettTemp(mRoundedSetTemperature);
                sendCommand(mOutput);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }
        });
    }

    /**
     * Builds one fan-coil control command from the current output state and sends it to the
     * output's device serial.
     */
    private void sendCommand(FanCoilInfo output) {
        // The output byte is the output number plus 5, so output 2 goes out as 7, and the set
        // temperature goes out in half degrees, so 22.5 becomes 45.
        if (ConnectionService.getInstance() == null) return;
        ConnectionService.getInstance().send(
                output.getDeviceSerial(),
                CommandFactory.makeFanCoilControl(
                        "xxxyyy",
                        (byte) (output.getOutputNo() + 5),
                        output.getMode(),
                        (int) (output.getSettTemp() * 2),
                        0
                )
        );
        // PENDING stays until DataReceiver decodes a status frame and replaces it, and while
        // pending updateView only draws the border.
        mOutput.setStatus(FanCoilInfo.Status.PENDING);
        updateView();
    }

    /**
     * Redraws the whole screen from mOutput in a fixed order: status icon, speed, mode,
     * temperatures, missing-sensor dashes, and then enabling by fan status.
     */
    private void updateView() {
        if (mOutput == null) {
            mRootLayout.setVisibility(View.GONE);
            return;
        }
        // The header shows the output name and the device serial, for example output "1" on serial
        // 1234 gives "C1-S/1234".
        mViewDeviceSerial.setText(MessageFormat.format("C{0}-S/{1}", mOutput.getOutputName(), mOutput.getDeviceSerial()));

        mRootLayout.setVisibility(View.VISIBLE);
        // The pending border is removed first, so only a PENDING status shows it again.
        mControlBorder.setBackgroundResource(0);
        // The four known fan speeds set the fan icon and fall through to the full redraw below.
        switch (mOutput.getStatus()) {
            case OFF: mImageFanStatus.setImageResource(R.drawable.fan_min); break;
            case SLOW: mImageFanStatus.setImageResource(R.drawable.fan_low); break;
            case MEDIUM: mImageFanStatus.setImageResource(R.drawable.fan_medium); break;
            case FAST: mImageFanStatus.setImageResource(R.drawable.fan_high); break;
            // Returns before the speed, mode and temperature blocks, so the screen keeps its
            // previous values while a command is unanswered.
            case PENDING:
                mControlBorder.setBackgroundResource(R.drawable.bg_rounded_stroke_blue);
                return;
            // With no known status every control is dimmed and disabled, every reading shows "-",
            // and the later blocks are skipped.
            case UNKNOWN:
                mBtnFanPower.setAlpha(0.4f);
                mBtnFanSpeed1.setColorFilter(0xff888888);
                mBtnFanSpeed2.setColorFilter(0xff888888);
                mBtnFanSpeed3.setColorFilter(0xff888888);
                mBtnFanSpeedAuto.setColorFilter(0xff888888);
                mBtnFanSpeed1.setEnabled(false);
                mBtnFanSpeed2.setEnabled(false);
                mBtnFanSpeed3.setEnabled(false);
                mBtnFanSpeedAuto.setEnabled(false);
                mBtnFanModeFan.setColorFilter(0xff888888);
                mBtnFanModeHeat.setColorFilter(0xff888888);
                mBtnFanModeCool.setColorFilter(0xff888888);
                mBtnFanModeAuto.setColorFilter(0xff888888);
                mBtnFanModeFan.setEnabled(false);
                mBtnFanModeHeat.setEnabled(false);
                mBtnFanModeCool.setEnabled(false);
                mBtnFanModeAuto.setEnabled(false);
                mSeekBarSetTemperature.setEnabled(false);
                mSeekBarSetTemperature.setProgress(0.0f);
                mSetTemperature.setText("-");
                mOutsideTemperature.setText("-");
                mInsideTemperature.setText("-");
                mInsideHumidity.setText("-");
                mImageFanStatus.setImageResource(R.drawable.fan_min);
                return;
            default:
                break;
        }

        // update speed mode
        {
            // All four speed buttons are dimmed first, then only the one that matches the current
            // speed is cleared, so exactly one stands out.
            mBtnFanSpeed1.setColorFilter(0xff888888);
            mBtnFanSpeed2.setColorFilter(0xff888888);
            mBtnFanSpeed3.setColorFilter(0xff888888);
            mBtnFanSpeedAuto.setColorFilter(0xff888888);
            switch (mOutput.getFanSpeed()) {
                case LOW: mBtnFanSpeed1.clearColorFilter(); break;
                case MEDIUM: mBtnFanSpeed2.clearColorFilter(); break;
                case FAST: mBtnFanSpeed3.clearColorFilter(); break;
                case AUTO: mBtnFanSpeedAuto.clearColorFilter(); break;
            }
        }

        // update operation mode
        {
            // Same pattern as the speed block: dim all four, then clear the active mode.
            mBtnFanModeFan.setColorFilter(0xff888888);
            mBtnFanModeHeat.setColorFilter(0xff888888);
            mBtnFanModeCool.setColorFilter(0xff888888);
            mBtnFanModeAuto.setColorFilter(0xff888888);
            switch (mOutput.getFanMode()) {
                case HEATER: mBtnFanModeHeat.clearColorFilter(); break;
                case COOLER: mBtnFanModeCool.clearColorFilter(); break;
                case FAN: mBtnFanModeFan.clearColorFilter(); break;
                case AUTO: mBtnFanModeAuto.clearColorFilter(); break;
            }
        }

        // update temperature values
        {
            // Reverses the listener's offset, so a set temperature of 22.5 puts the bar at 12.5.
            mSeekBarSetTemperature.setProgress(mOutput.getSettTemp() - 10.0f);
            mSetTemperature.setText(MessageFormat.format("{0,number,#.0}", mOutput.getSettTemp()));
            mOutsideTemperature.setText(MessageFormat.format("{0} \u00B0C", mOutput.getOutsideTemperature()));
            mInsideTemperature.setText(MessageFormat.format("{0} \u00B0C", mOutput.getInsideTemperature()));
            mInsideHumidity.setText(MessageFormat.format("{0} %", mOutput.getHumidityInfo().getCurrentHumidity()));
        }

        // show "-" for missing sensor values
        {
            // These checks run after the texts above are written, so a missing reading replaces
            // the formatted value with "-".
            if (mOutput.getOutsideTemperature() == Float.MIN_VALUE || mOutput.getOutsideTemperature() == -64.0f)
                mOutsideTemperature.setText("-");
            if (mOutput.getInsideTemperature() == Float.MIN_VALUE || mOutput.getInsideTemperature() == -64.0f)
                mInsideTemperature.setText("-");
            if (mOutput.getHumidityInfo().getCurrentHumidity() == Float.MIN_VALUE || mOutput.getHumidityInfo().getCurrentHumidity() == 255.0f)
                mInsideHumidity.setText("-");
        }

        // enable/disable
        {
            // Runs last so that OFF can dim and disable the buttons the speed and mode blocks just
            // highlighted; ON only re-enables them and restores alpha, leaving those highlights as
            // set above.
            switch (mOutput.getFanStatus()) {
                case OFF:
                    mBtnFanSpeed1.setColorFilter(0xff888888);
                    mBtnFanSpeed2.setColorFilter(0xff888888);
                    mBtnFanSpeed3.setColorFilter(0xff888888);
                    mBtnFanSpeedAuto.setColorFilter(0xff888888);
                    mBtnFanSpeed1.setEnabled(false);
                    mBtnFanSpeed2.setEnabled(false);
                    mBtnFanSpeed3.setEnabled(false);
                    mBtnFanSpeedAuto.setEnabled(false);
                    mBtnFanModeFan.setColorFilter(0xff888888);
                    mBtnFanModeHeat.setColorFilter(0xff888888);
                    mBtnFanModeCool.setColorFilter(0xff888888);
                    mBtnFanModeAuto.setColorFilter(0xff888888);
                    mBtnFanModeFan.setEnabled(false);
                    mBtnFanModeHeat.setEnabled(false);
                    mBtnFanModeCool.setEnabled(false);
                    mBtnFanModeAuto.setEnabled(false);
                    mSetTemperature.setAlpha(0.4f);
                    mSeekBarSetTemperature.setAlpha(0.4f);
                    mSeekBarSetTemperature.setEnabled(false);
                    break;

                case ON:
                    // Undoes the 0.4 alpha that the UNKNOWN branch puts on the power button; OFF
                    // never dims it, so power always stays clickable.
                    mBtnFanPower.setAlpha(1.0f);
                    mBtnFanSpeed1.setEnabled(true);
                    mBtnFanSpeed2.setEnabled(true);
                    mBtnFanSpeed3.setEnabled(true);
                    mBtnFanSpeedAuto.setEnabled(true);
                    mBtnFanModeFan.setEnabled(true);
                    mBtnFanModeHeat.setEnabled(true);
                    mBtnFanModeCool.setEnabled(true);
                    mBtnFanModeAuto.setEnabled(true);
                    mSetTemperature.setAlpha(1.0f);
                    mSeekBarSetTemperature.setAlpha(1.0f);
                    mSeekBarSetTemperature.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Opens AddSwitchesActivity filtered to thermostat devices and fan-coil appliances; the chosen
     * output comes back in onActivityResult.
     */
    private void addOutput() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.Thermostat.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_FAN_COIL_KEY");
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without extras change nothing.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            // Exactly one output number is accepted; an empty or multi-item list is ignored, so a
            // fan coil never gets more than one output here.
            if (requestCode == ADD_SWITCH_REQUEST) {
                String deviceHandle = extras.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
                List<Integer> outputs = extras.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");
                if (outputs == null || outputs.size() != 1) {
                    return;
                }
                Integer outputNo = outputs.get(0);
                // The new output is named after its number, so output 2 is named "2", and it is
                // tied to the returned device handle.
                mOutput = new FanCoilInfo(outputNo, String.valueOf(outputNo), deviceHandle);

                // The fan coil must hold the new output before saveHome, or the saved home would
                // keep the old one.
                mFanCoil.setOutput(mOutput);

                updatePresentDevicesList();
                // After saving, the serial set and the view already match the new output, so the
                // status reply requested next will get past DataReceiver's serial filter.
                mDataProvider.saveHome();
                updateView();
                ConnectionService.getInstance().send(
                        deviceHandle,
                        CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS)
                );
            }
        }
    }

    /**
     * Shows a long toast; handleStatusCode uses it when a frame has an out-of-range value.
     */
    private void makeToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These are the TCP and MQTT connection events; ConnectionStatusReceiver receives them
        // while the activity is in the foreground.
        IntentFilter connectionStatusIntentFilter = new IntentFilter();
        connectionStatusIntentFilter.addAction("ir.obrimex.tcp.connected");
        connectionStatusIntentFilter.addAction("ir.obrimex.tcp.connect.failed");
        connectionStatusIntentFilter.addAction("ir.obrimex.tcp.disconnected");
        connectionStatusIntentFilter.addAction("ir.obrimex.mqtt.connected");
        connectionStatusIntentFilter.addAction("ir.obrimex.mqtt.device.connected");
        connectionStatusIntentFilter.addAction("ir.obrimex.mqtt.connect.failed");
        connectionStatusIntentFilter.addAction("ir.obrimex.mqtt.disconnected");
        // From Android 13 a runtime-registered receiver must state whether it is exported; the
        // connection receiver is exported and the data receiver is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mConnectionStatusReceiver, connectionStatusIntentFilter, Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(mConnectionStatusReceiver, connectionStatusIntentFilter);
        }

        IntentFilter dataReceiverIntentFilter = new IntentFilter();
        dataReceiverIntentFilter.addAction("ir.obrimex.mqtt.data");
        dataReceiverIntentFilter.addAction("ir.obrimex.tcp.data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDataReceiver, dataReceiverIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else
            registerReceiver(mDataReceiver, dataReceiverIntentFilter);

        // Without an output there is no serial to ask, but the receivers stay registered so
        // onPause can always unregister them.
        if (mOutput == null) return;

        // If the service is not running it is only started here and no status request is sent;
        // otherwise every present serial gets a status request, and the reply comes back through
        // DataReceiver.
        if (ConnectionService.getInstance() == null) {
            startService(new Intent(this, ConnectionService.class));
        }else {
            for (String serial: mPresentDeviceSerials) {
                ConnectionService.getInstance().send(
                        serial,
                        CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS)
                );
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each unregister pairs with a register in onResume; calling it for a receiver that is not
        // registered throws.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mInflater = this.getMenuInflater();
        // The add item appears only when admin view is on; the method returns true either way, so
        // the menu is shown even when it is empty.
        if (Settings.isAdminViewEnabled(this))
            mInflater.inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled; any other item returns false so the framework can handle
        // it.
        switch (item.getItemId()) {
            case R.id.item_add: addOutput(); break;
            default: return false;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button and closes this screen.
        super.onBackPressed();
        return true;
    }

    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns raw status frames for this output's device into mOutput fields and refreshes the view.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Frames without an action, from an unknown or other device, or without data are
            // dropped before any bytes are read.
            String action = intent.getAction();
            if (action == null) return;
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if (device == null) return;
            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null) return;
            // MQTT frames start with two token bytes, then a code byte at index 2, with the status
            // body from index 3. Only codes 1 and 3 are decoded.
            if (action.equals("ir.obrimex.mqtt.data")) {
                if (data.length > 2 && checkMqttToken(device, data, 0)) {
                    if (data[2] == 0x1 || data[2] == 0x3) {
                        handleStatusCode(device, data, 3);
                    }
                }
            }else if (action.equals("ir.obrimex.tcp.data")) {
                // TCP frames have no token; the code byte is at index 0 and the status body starts
                // at index 1.
                if (data.length > 0 && (data[0] == 0x1 || data[0] == 0x3)) {
                    handleStatusCode(device, data, 1);
                }
            }
            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Returns the device with this handle only if its serial is one of mPresentDeviceSerials;
         * otherwise null, and onReceive ignores the frame.
         */
        private ObrimexDevice getDevice(String deviceHandle) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (device == null) return null;
            for (String serial: mPresentDeviceSerials) {
                if (serial.equals(device.getSerialNumber())) return device;
            }
            return null;
        }

        /**
         * Always returns a one-item list holding mOutput, even when mOutput is null.
         */
        private List<FanCoilInfo> getDeviceOutputs(ObrimexDevice device) {
            List<FanCoilInfo> outputs = new ArrayList<>();
            outputs.add(mOutput);
            return outputs;
        }

        /**
         * Accepts the frame only when its first two bytes equal bytes 4 and 5 of the device's
         * internet token.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] data, int offset) {
            if (getDeviceOutputs(device).size() == 0) return false;
            byte[] token = device.getInternetToken().getBytes();
            // A device on a bus has its frames checked against the token of its bus master instead
            // of its own.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (master == null) return false;
                token = master.getInternetToken().getBytes();
            }
            return data[0] == token[4] && data[1] == token[5];
        }

        private FanCoilInfo findOutputByNumber(int number, List<FanCoilInfo> outputs) {
            for (FanCoilInfo output: outputs) {
                if (output.getOutputNo() == number) {
                    return output;
                }
            }
            return null;
        }
        private void handleStatusCode(ObrimexDevice device, byte[] data, int offset) {
            // The furthest byte read is offset + 18 (the second output's inside temperature), so a
            // TCP frame needs at least 20 bytes and an MQTT frame at least 22.
            if (data.length < offset + 19) return;
            // The byte is signed and in half degrees: 45 gives 22.5, and -10 gives -5.0.
            float outsideTemperature = (data[offset])/2.0f;
            // This byte must be 2 to 5, or a toast is shown and the whole frame is discarded
            // without changing mOutput.
            if (!( data[offset + 1] >= 2 && data[offset + 1] <= 5)) {
                makeToast("تنظیمات مد کاری دستگاه بررسی شود");
                return;
            }
            // second output's status block starts 5 bytes later
            int outputNoOffset = 0;
            if (mOutput.getOutputNo() == 2) outputNoOffset = 5;
            byte fanStatus = data[offset + 1 + outputNoOffset];
            byte modeStatus = data[offset + 2 + outputNoOffset];
            byte setTempStatus = data[offset + 3 + outputNoOffset];
            byte diffTempStatus = data[offset + 4 + outputNoOffset];
            // Masking reads the humidity byte as unsigned, so the byte -56 becomes 200.
            int inHumidity = data[offset + 10] & 0xff;
            byte outputHumidityStatus = data[offset + 11];
            byte modeHumidityStatus = data[offset + 12];
            byte setHumidityStatus = data[offset + 13];
            byte diffHumidityStatus = data[offset + 14];
            outputNoOffset = 0;
            // The inside temperature pairs are 2 bytes apart, so output 1 reads offset + 15 and +
            // 16 and output 2 reads offset + 17 and + 18.
            if (mOutput.getOutputNo() == 2) outputNoOffset = 2;
            int inTemperatureHigh = data[offset + 15 + outputNoOffset] & 0xff;
            int inTemperatureLow = data[offset + 16 + outputNoOffset] & 0xff;
            // The two bytes form a signed 16-bit value in tenths of a degree: 0x00 and 0xE6 give
            // 230, which is 23.0, while 0xFF and 0xCE give -50, which is -5.0.
            short inTemperatureFinal = (short) ((inTemperatureHigh << 8) | inTemperatureLow);
            float inTemperature = (float) (inTemperatureFinal / 10.0);

            if (mOutput == null) return;
            mOutput.setInsideTemperature(inTemperature);
            mOutput.setOutsideTemperature(outsideTemperature);

            // Setting the status from the fan byte ends the PENDING state that sendCommand set, so
            // the next updateView redraws every control again.
            mOutput.setStatus(FanCoilInfo.Status.fromInteger(fanStatus));
            mOutput.setMode(modeStatus);
            // The set temperature byte is in half degrees, matching the doubling in sendCommand:
            // 45 gives 22.5.
            mOutput.setSettTemp((float) (setTempStatus / 2.0));
            mOutput.setDiffTemp(diffTempStatus);

            mOutput.getHumidityInfo().setCurrentHumidity(inHumidity);
            // Only 1 counts as on; any other byte is stored as OFF.
            mOutput.getHumidityInfo().setOutputStatus(outputHumidityStatus == 1 ? HumidityInfo.OutputStatus.ON : HumidityInfo.OutputStatus.OFF);
            mOutput.getHumidityInfo().setOutputMode(HumidityInfo.OutputMode.fromInteger(modeHumidityStatus));
            mOutput.getHumidityInfo().setSettHumidity(setHumidityStatus);
            mOutput.getHumidityInfo().setDiffHumidity(diffHumidityStatus);
            // onReceive runs on the main thread by default, so the views can be updated straight
            // from here.
            updateView();
        }
    } // end of DataReceiver
}
