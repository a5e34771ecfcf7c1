/*
 * Lets the user edit a copy of one fan coil's output settings and returns the edited copy as JSON.
 * onCreate finds the appliance from the room and appliance indices in the launching intent and
 * copies its output through a Gson round trip. If no output is found, it cancels at once.
 * setupViews paints every control from mOutput. Each click listener in setupActions changes
 * mOutput and then calls setupViews again, so mOutput is the one state the screen draws from. The
 * temperature dial writes to mOutput only when a drag ends, and the OK menu item serializes
 * mOutput into the result intent.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.FanCoilInfo;

import java.text.MessageFormat;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class SelectFanCoilActivity extends AppCompatActivity {

    /**
     * Intent extra with the room's position in the home kept by DataProvider. A missing extra
     * reads as -1, which skips loading.
     */
    public static final String EXTRA_ROOM_INDEX =
            "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";

    /**
     * Intent extra with the appliance's position within that room. The appliance found there must
     * be a FanCoil.
     */
    public static final String EXTRA_APPLIANCE_INDEX =
            "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";

    /**
     * Result extra that saveResult fills with the edited FanCoilInfo serialized as JSON.
     */
    public static final String EXTRA_OUTPUT_INFO =
            "ir.obrimex.radkituniversal.SelectFanCoilActivity.EXTRA_OUTPUT_INFO";

    /**
     * Working copy of the appliance's output that every control edits. It stays null when nothing
     * could be loaded.
     */
    private FanCoilInfo mOutput;

    private TextView mViewDeviceSerial;
    private ImageView mImageFanStatus;
    private View mControlBorder;
    private View mRootLayout;

    private CircularSeekBar mSeekBarSetTemperature;
    private ImageView mBtnFanModeFan;
    private ImageView mBtnFanModeHeat;
    private ImageView mBtnFanModeCool;
    private ImageView mBtnFanModeAuto;
    private TextView mOutsideTemperature;
    private TextView mInsideTemperature;
    private TextView mInsideHumidity;
    private TextView mSetTemperature;

    private ImageView mBtnFanPower;
    private ImageView mBtnFanSpeed1;
    private ImageView mBtnFanSpeed2;
    private ImageView mBtnFanSpeed3;
    private ImageView mBtnFanSpeedAuto;
    private FanCoil mAppliance;
    /**
     * Last half-degree temperature computed while the dial is dragged. It is written into mOutput
     * only when the drag stops.
     */
    private float mRoundedSetTemperature;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that layout inflation passes through ViewPump and the font
        // interceptor set up in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the global ViewPump setup with a default font before setContentView inflates the
        // layout, so the inflated text views are given that font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_fan_coil);

        Toolbar toolbar = (Toolbar) findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        //setup support action bar
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getResources().getString(R.string.activity_set_switch));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        // Both indices default to -1 when the launching intent lacks them.
        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        // Loads only when both indices are non-negative. They must then be valid positions, and
        // the appliance found must be a FanCoil or the cast throws.
        if (roomIndex > -1 && applianceIndex > -1) {
            mAppliance =
                    (FanCoil) dataProvider.getHome()
                            .getRoom(roomIndex)
                            .getAppliance(applianceIndex);
            // Serializing and parsing back gives a new FanCoilInfo, so edits here leave the stored
            // appliance's output untouched. A null output serializes to JSON null and parses back
            // to null.
            mOutput = new Gson().fromJson(new Gson().toJson(mAppliance.getOutput()), FanCoilInfo.class);
        }

        // Covers both missing indices and an appliance with no output. Returning here keeps
        // setupViews from reading a null mOutput.
        if (mOutput == null) {
            Toast.makeText(this, "در این تجهیز خروجی انتخاب نشده", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
            return;
        }

        mRootLayout = findViewById(R.id.layout_root);

        mViewDeviceSerial = (TextView) findViewById(R.id.text_view_device_serial);
        mBtnFanPower = (ImageView) findViewById(R.id.image_view_power);
        mBtnFanSpeed1 = (ImageView) findViewById(R.id.image_view_fan_1);
        mBtnFanSpeed2 = (ImageView) findViewById(R.id.image_view_fan_2);
        mBtnFanSpeed3 = (ImageView) findViewById(R.id.image_view_fan_3);
        mBtnFanSpeedAuto = (ImageView) findViewById(R.id.image_view_fan_auto);
        mBtnFanModeFan = (ImageView) findViewById(R.id.image_view_fan_mode_fan);
        mBtnFanModeHeat = (ImageView) findViewById(R.id.image_view_fan_mode_heat);
        mBtnFanModeCool = (ImageView) findViewById(R.id.image_view_fan_mode_cool);
        mBtnFanModeAuto = (ImageView) findViewById(R.id.image_view_fan_mode_auto);
        mSeekBarSetTemperature = (CircularSeekBar) findViewById(R.id.seek_bar_output_value);
        mSetTemperature = (TextView) findViewById(R.id.text_view_sett_temp);
        mOutsideTemperature = (TextView) findViewById(R.id.text_view_outside_temperature);
        mInsideTemperature = (TextView) findViewById(R.id.text_view_inside_temperature);
        mInsideHumidity = (TextView) findViewById(R.id.text_view_inside_humidity);

        mImageFanStatus = (ImageView) findViewById(R.id.image_view_fan_status);

        mControlBorder = findViewById(R.id.layout_control_border);

        setupViews();
        setupActions();
    }

    private void setupViews() {

        mRootLayout.setVisibility(View.VISIBLE);

        mImageFanStatus.setImageResource(R.drawable.fan_min);

        // The label is C, the output name, then S/ and the device serial. For example, output name
        // 2 and serial 105 give C2-S/105.
        mViewDeviceSerial.setText(MessageFormat.format("C{0}-S/{1}", mOutput.getOutputName(), mOutput.getDeviceSerial()));

        // Grays every speed button first and then clears the filter on the current speed, so only
        // that one shows in full color.
        mBtnFanSpeed1.setColorFilter(Color.GRAY);
        mBtnFanSpeed2.setColorFilter(Color.GRAY);
        mBtnFanSpeed3.setColorFilter(Color.GRAY);
        mBtnFanSpeedAuto.setColorFilter(Color.GRAY);
        switch (mOutput.getFanSpeed()) {
            case LOW:
                mBtnFanSpeed1.clearColorFilter();
                break;
            case MEDIUM:
                mBtnFanSpeed2.clearColorFilter();
                break;
            case FAST:
                mBtnFanSpeed3.clearColorFilter();
                break;
            case AUTO:
                mBtnFanSpeedAuto.clearColorFilter();
                break;
        }

        // Same gray-then-clear pass for the mode buttons.
        mBtnFanModeFan.setColorFilter(Color.GRAY);
        mBtnFanModeHeat.setColorFilter(Color.GRAY);
        mBtnFanModeCool.setColorFilter(Color.GRAY);
        mBtnFanModeAuto.setColorFilter(Color.GRAY);
        switch (mOutput.getFanMode()) {

            case HEATER:
                mBtnFanModeHeat.clearColorFilter();
                break;
            case COOLER:
                mBtnFanModeCool.clearColorFilter();
                break;
            case FAN:
                mBtnFanModeFan.clearColorFilter();
                break;
            case AUTO:
                mBtnFanModeAuto.clearColorFilter();
                break;
        }

        // The dial counts degrees above 10, so a set temperature of 22 becomes progress 12;
        // onProgressChanged adds the 10 back.
        mSeekBarSetTemperature.setProgress(mOutput.getSettTemp() - 10);
        // The pattern #.0 always prints one decimal, so 22 shows as 22.0.
        mSetTemperature.setText(MessageFormat.format("{0,number,#.0}", mOutput.getSettTemp()));
        mOutsideTemperature.setText("-");
        mInsideTemperature.setText("-");
        mInsideHumidity.setText("-");

        // Runs after the highlight passes above. In the OFF case its gray filters override the
        // speed and mode highlights, and the speed buttons, mode buttons and dial are disabled.
        // The power button is only dimmed, so it stays clickable to turn the unit back on.
        switch (mOutput.getFanStatus()) {
            case ON:
                // ON re-enables every control, because an earlier OFF render may have disabled
                // them.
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

            case OFF:
                mBtnFanPower.setAlpha(0.4f);

                mBtnFanSpeed1.setColorFilter(Color.GRAY);
                mBtnFanSpeed2.setColorFilter(Color.GRAY);
                mBtnFanSpeed3.setColorFilter(Color.GRAY);
                mBtnFanSpeedAuto.setColorFilter(Color.GRAY);
                mBtnFanSpeed1.setEnabled(false);
                mBtnFanSpeed2.setEnabled(false);
                mBtnFanSpeed3.setEnabled(false);
                mBtnFanSpeedAuto.setEnabled(false);

                mBtnFanModeFan.setColorFilter(Color.GRAY);
                mBtnFanModeHeat.setColorFilter(Color.GRAY);
                mBtnFanModeCool.setColorFilter(Color.GRAY);
                mBtnFanModeAuto.setColorFilter(Color.GRAY);
                mBtnFanModeFan.setEnabled(false);
                mBtnFanModeHeat.setEnabled(false);
                mBtnFanModeCool.setEnabled(false);
                mBtnFanModeAuto.setEnabled(false);

                mSetTemperature.setAlpha(0.4f);
                mSeekBarSetTemperature.setAlpha(0.4f);
                mSeekBarSetTemperature.setEnabled(false);
                break;
        }
    }

    private void setupActions() {

        // Toggles between ON and OFF, and setupViews then enables or disables the other controls
        // to match.
        mBtnFanPower.setOnClickListener((v) -> {

            switch (mOutput.getFanStatus()) {

                case ON:
                    mOutput.setFanStatus(FanCoilInfo.FanStatus.OFF);
                    break;

                case OFF:
                    mOutput.setFanStatus(FanCoilInfo.FanStatus.ON);
                    break;
            }

            setupViews();

        });

        // Each speed and mode button stores its value in mOutput and then redraws through
        // setupViews, which repaints the whole group's filters from mOutput.
        mBtnFanSpeed1.setOnClickListener((v) -> {

            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.LOW);
            mBtnFanSpeed1.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanSpeed2.setOnClickListener((v) -> {

            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.MEDIUM);
            mBtnFanSpeed2.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanSpeed3.setOnClickListener((v) -> {

            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.FAST);
            mBtnFanSpeed3.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanSpeedAuto.setOnClickListener((v) -> {

            mOutput.setFanSpeed(FanCoilInfo.FanSpeed.AUTO);
            mBtnFanSpeedAuto.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanModeFan.setOnClickListener((v) -> {

            mOutput.setFanMode(FanCoilInfo.FanMode.FAN);
            mBtnFanModeFan.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanModeHeat.setOnClickListener((v) -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.HEATER);
            mBtnFanModeHeat.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanModeCool.setOnClickListener((v) -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.COOLER);
            mBtnFanModeCool.setColorFilter(0x78ffffff);
            setupViews();
        });

        mBtnFanModeAuto.setOnClickListener((v) -> {
            mOutput.setFanMode(FanCoilInfo.FanMode.AUTO);
            mBtnFanModeAuto.setColorFilter(0x78ffffff);
            setupViews();
        });

        // A maximum of 30 on the dial, plus the 10 degree offset, gives set temperatures from 10
        // to 40.
        mSeekBarSetTemperature.setMax(30f);
        mSeekBarSetTemperature.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // round down to a half degree, offset by the 10 degree minimum
                int nearestHalf = (int) progress;
                // diff is 1 when the fraction is 0.5 or above. For example, progress 3.7 and
                // 3.5 both give 3 + 0.5 + 10 = 13.5, while progress 3.3 gives 13.0.
                int diff = (progress - nearestHalf < 0.5f ? 0 : 1);
                mRoundedSetTemperature = (nearestHalf + diff * 0.5f) + 10;
                // Only the label follows the drag; mOutput is not touched until the finger lifts.
                mSetTemperature.setText(MessageFormat.format("{0,number,#.0}", mRoundedSetTemperature));
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                // Commits the last rounded value when the drag ends, so the values shown during
                // the drag never reach mOutput one by one.
                mOutput.setSettTemp(mRoundedSetTemperature);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                //no action
            }
        });

    }


    /**
     * Puts mOutput as JSON under EXTRA_OUTPUT_INFO with RESULT_OK. It has no failure case and
     * always returns true, so OK always closes the screen.
     */
    private boolean saveResult() {

        Gson gson = new Gson();
        String json = gson.toJson(mOutput);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_OUTPUT_INFO, json);
        setResult(Activity.RESULT_OK, intent);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the OK item whose id onOptionsItemSelected checks.
        getMenuInflater().inflate(R.menu.ok_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_ok) {
            //save result
            if (saveResult()) {
                finish();
            }
            return true;
        }

        // Returning false for other items leaves them to AppCompat, which sends the toolbar's up
        // arrow to onSupportNavigateUp.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving by the up arrow reports a cancel with no data, so the edits in mOutput are
        // dropped.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

}
