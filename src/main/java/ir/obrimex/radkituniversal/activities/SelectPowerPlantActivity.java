/*
 * Edits the power-plant output of an existing appliance and hands it back to the caller as JSON.
 * onCreate finds the appliance through the DataProvider singleton, using the room and appliance
 * indexes from the intent, and closes with RESULT_CANCELED when there is no output. setupViews
 * fills the widgets from mOutput. setupActions then adds listeners that write the mode and
 * temperature difference back into that same mOutput. The OK menu item serializes mOutput with
 * Gson into EXTRA_OUTPUT_INFO and finishes, while up navigation cancels.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.PowerPlantInfo;

import java.text.MessageFormat;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class SelectPowerPlantActivity extends AppCompatActivity {

    /**
     * Callers must put the indexes under these exact strings; the SelectSwitchActivity prefix is
     * part of the key, so a caller using a different prefix ends up with the -1 defaults.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    /**
     * Result key; its value is the Gson JSON of the edited PowerPlantInfo.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectPowerPlantActivity.EXTRA_OUTPUT_INFO";

    private PowerPlant mAppliance;

    private View mRootLayout;
    private TextView mViewDeviceSerial, mTorchStatus;
    private SwitchCompat mPowerPlantStatus;
    private CircularSeekBar mSeekBarOutputValue;
    private TextView mTextOutputValue, mSetTemperature, mInsideTemperature, mOutsideTemperature;
    private PowerPlantInfo mOutput;
    private TextView mPumpStatus1, mPumpStatus2, mPumpStatus3;
    private TextView mReturnTemperature1, mReturnTemperature2, mReturnTemperature3;

    /**
     * Last seek bar position cut to a whole number; it is only written into mOutput when the
     * finger lifts.
     */
    private float mRoundedSetTemperature;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, which the Calligraphy
        // interceptor set up in onCreate needs in order to apply the default font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the font interceptor is active when the layout is
        // inflated.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_power_plant);

        final Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_set_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        // Get extras if any (and if they exist)
        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        // The -1 default means the extra is missing; both indexes must be present. Example: room 2
        // with no appliance index leaves mAppliance and mOutput null, and the check below closes
        // the screen.
        if (roomIndex > -1 && applianceIndex > -1) {
            // We are editing existing appliance
            mAppliance = (PowerPlant) dataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
            mOutput = mAppliance.getOutput();
        }

        // Returning before any findViewById call keeps setupViews and setupActions from ever
        // reading a null mOutput.
        if (mOutput == null) {
            Toast.makeText(this, "در این تجهیز خروجی انتخاب نشده", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return;
        }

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

        setupViews();
        setupActions();
    }

    private void setupViews() {
        // Only OFF and ON are handled; any other status leaves the label as the layout set it.
        switch (mOutput.getStatus()) {
            case OFF:
                mTorchStatus.setText("خاموش");
                break;
            case ON:
                mTorchStatus.setText("روشن");
                break;
        }

        // AUTO maps to checked and OFF to unchecked; the listener added later maps it back the
        // same way.
        switch (mOutput.getMode()) {
            case OFF:
                mPowerPlantStatus.setChecked(false);
                break;
            case AUTO:
                mPowerPlantStatus.setChecked(true);
                break;
        }

        mSeekBarOutputValue.setProgress(mOutput.getDiffTemp());
        // The pattern adds an explicit plus sign to positive values only, e.g. 5 gives "+5" and 0
        // gives "0".
        mTextOutputValue.setText(MessageFormat.format(mOutput.getDiffTemp() > 0 ? "{0,number,+#}" : "{0,number,#}", mOutput.getDiffTemp()));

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
    }

    private void setupActions() {
        // The listener is attached after setupViews has set the initial state, so that setChecked
        // call does not write a mode back into mOutput.
        mPowerPlantStatus.setOnCheckedChangeListener((compoundButton, b)
                -> mOutput.setMode(b ? PowerPlantInfo.PlantMode.AUTO : PowerPlantInfo.PlantMode.OFF));

        mViewDeviceSerial.setText(MessageFormat.format("S/{0}", mOutput.getDeviceSerial()));

        mSeekBarOutputValue.setMax(20);
        mSeekBarOutputValue.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // The float progress is cut toward zero, e.g. 7.8 becomes 7, so the label and the
                // saved value are always whole numbers within the 0 to 20 range.
                mRoundedSetTemperature = (int) progress;
                mTextOutputValue.setText(MessageFormat.format(mRoundedSetTemperature > 0 ? "{0,number,+#}" : "{0,number,#}", mRoundedSetTemperature));
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Dragging only updates the label; the value is committed once, on release.
                mOutput.setDiffTemp(mRoundedSetTemperature);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });
    }

    /**
     * @return always true once the result has been set.
     */
    private boolean saveResult() {
        // The whole PowerPlantInfo is serialized by reflection, so the receiver must parse it back
        // into the same class.
        String outputData = new Gson().toJson(mOutput);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_OUTPUT_INFO, outputData);
        setResult(RESULT_OK, resultIntent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.item_ok) {
            // Here saveResult always returns true, so OK always finishes the screen.
            if (saveResult()) {
                finish();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Cancels with no result data; returning true marks up navigation as handled.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
