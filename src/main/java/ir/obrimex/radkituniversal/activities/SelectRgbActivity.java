/*
 * Lets the user pick a color and brightness on one of two RGB panels of an existing appliance,
 * then returns the choice as JSON. onCreate loads the appliance from DataProvider using the intent
 * indexes. setupRgbViews then shows the panel that matches output 0's number and wires up the
 * pickers, sliders and swatch callbacks. Each of those goes through selectRgbChannel, which
 * records mSelectedChannel and highlights its panel. On OK, saveResult reads the RGB values and
 * slider positions of both panels, whichever is shown, and adds output 0's name and serial. It
 * serializes the result into EXTRA_OUTPUT_INFO. Up navigation cancels.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.Rgb;

public class SelectRgbActivity extends AppCompatActivity {

    /**
     * Callers must use these exact strings; the index keys carry the SelectSwitchActivity prefix.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectRgbActivity.EXTRA_OUTPUT_INFO";

    private Rgb mAppliance;
    /**
     * Holds 1 or 2; setupRgbViews sets it to 1, and it is sent as selectedOutput.
     */
    private int mSelectedChannel;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_select_rgb);

        final Toolbar toolbar = findViewById(R.id.add_scenarios_switch_toolbar);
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

        // setupRgbViews and saveResult dereference mAppliance directly, so the caller has to pass
        // both indexes.
        if (roomIndex > -1 && applianceIndex > -1) {
            // We are editing existing appliance
            mAppliance = (Rgb) dataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        }

        setupRgbViews();
        // Chooses the landscape or portrait drawable from the current orientation at creation.
        setupBackground();
    }

    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    private void setupRgbViews() {
        final RelativeLayout cv1 = findViewById(R.id.card_view_border);
        final RelativeLayout cv2 = findViewById(R.id.card_view_border2);

        // With no outputs both panels are hidden. Output number 1 shows the first panel and 2
        // shows the second; any other number leaves the visibility from the layout.
        if (mAppliance.getAllOutputs().size() < 1) {
            cv1.setVisibility(View.GONE);
            cv2.setVisibility(View.GONE);
        } else {
            if (mAppliance.getOutput(0).getOutputNo() == 1) {
                cv1.setVisibility(View.VISIBLE);
                cv2.setVisibility(View.GONE);
            } else if (mAppliance.getOutput(0).getOutputNo() == 2) {
                cv1.setVisibility(View.GONE);
                cv2.setVisibility(View.VISIBLE);
            }
        }

        final TextView tvTitle1 = findViewById(R.id.text_view_title);
        final TextView tvTitle2 = findViewById(R.id.text_view_title2);

        final ColorPickerView colorPicker1 = findViewById(R.id.colorPickerView);
        final ColorPickerView colorPicker2 = findViewById(R.id.colorPickerView2);

        final SeekBar brightness1 = findViewById(R.id.brightnessSlider);
        final SeekBar brightness2 = findViewById(R.id.brightnessSlider2);

        colorPicker1.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                // Only touches by the user move the highlight; changes made in code report
                // fromUser as false.
                if (fromUser) selectRgbChannel(1);
            }
        });

        colorPicker2.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                if (fromUser) selectRgbChannel(2);
            }
        });

        // Only the start of a touch matters here, to select the channel; the slider position
        // itself is read in saveResult.
        brightness1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectRgbChannel(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        brightness2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectRgbChannel(2);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both titles use output 0's name. They are set only when the appliance has outputs,
        // since the panels were hidden above otherwise.
        if (mAppliance.getAllOutputs().size() > 0) {
            tvTitle1.setText(mAppliance.getOutput(0).getOutputName());
            tvTitle2.setText(mAppliance.getOutput(0).getOutputName());
        }

        // Selection starts on channel 1 whichever panel is visible.
        selectRgbChannel(1);
    }

    /**
     * Both borders are cleared first so exactly one panel is highlighted. Any channel other than 1
     * counts as 2, e.g. 0 selects panel 2.
     */
    private void selectRgbChannel(int channel) {
        final RelativeLayout cv1 = findViewById(R.id.card_view_border);
        final RelativeLayout cv2 = findViewById(R.id.card_view_border2);

        cv1.setBackgroundColor(Color.TRANSPARENT);
        cv2.setBackgroundColor(Color.TRANSPARENT);

        if (channel == 1) {
            mSelectedChannel = 1;
            cv1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));
        } else {
            mSelectedChannel = 2;
            cv2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));
        }
    }

    /**
     * Swatch click handler for panel 1; it is public and takes one View, the signature used for
     * onClick handlers declared in layout XML.
     */
    public void circleImageCallBack(View view) {
        final ColorPickerView colorPicker1 = findViewById(R.id.colorPickerView);
        final SeekBar brightness1 = findViewById(R.id.brightnessSlider);
        // The 0 default means an unmatched view id gives the same fully transparent black as the
        // power swatch.
        int color = 0;

        switch (view.getId()) {
            case R.id.img_r:
                color = Color.argb(255, 255, 2, 2);
                break;
            case R.id.img_g:
                color = Color.argb(255, 2, 255, 2);
                break;
            case R.id.img_b:
                color = Color.argb(255, 2, 2, 255);
                break;
            case R.id.img_y:
                color = Color.argb(255, 255, 255, 2);
                break;
            case R.id.img_p:
                color = Color.argb(255, 255, 2, 255);
                break;
            case R.id.img_c:
                color = Color.argb(255, 2, 255, 255);
                break;
            case R.id.img_w:
                color = Color.argb(255, 255, 255, 255);
                break;
            case R.id.img_power:
                // Alpha and all channels are zero; saveResult drops alpha, so this saves as r, g
                // and b equal to 0.
                color = Color.argb(0, 0, 0, 0);
                break;
        }

        // selectByHsvColor declares a checked IllegalAccessException; a failure is only logged and
        // the picker is still updated below.
        try {
            colorPicker1.selectByHsvColor(color);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        colorPicker1.setPureColor(color);
        colorPicker1.setSelectorPoint(colorPicker1.getSelectedPoint().x, colorPicker1.getSelectedPoint().y);
        // The color listener ignores changes made in code, so the panel is selected here
        // explicitly.
        selectRgbChannel(1);
    }

    /**
     * Same as circleImageCallBack, but for panel 2 with the suffixed view ids.
     */
    public void circleImageCallBack2(View view) {
        final ColorPickerView colorPicker2 = findViewById(R.id.colorPickerView2);
        final SeekBar brightness2 = findViewById(R.id.brightnessSlider2);
        int color = 0;

        switch (view.getId()) {
            case R.id.img_r2:
                color = Color.argb(255, 255, 2, 2);
                break;
            case R.id.img_g2:
                color = Color.argb(255, 2, 255, 2);
                break;
            case R.id.img_b2:
                color = Color.argb(255, 2, 2, 255);
                break;
            case R.id.img_y2:
                color = Color.argb(255, 255, 255, 2);
                break;
            case R.id.img_p2:
                color = Color.argb(255, 255, 2, 255);
                break;
            case R.id.img_c2:
                color = Color.argb(255, 2, 255, 255);
                break;
            case R.id.img_w2:
                color = Color.argb(255, 255, 255, 255);
                break;
            case R.id.img_power2:
                color = Color.argb(0, 0, 0, 0);
                break;
        }

        try {
            colorPicker2.selectByHsvColor(color);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        colorPicker2.setPureColor(color);
        colorPicker2.setSelectorPoint(colorPicker2.getSelectedPoint().x, colorPicker2.getSelectedPoint().y);
        selectRgbChannel(2);
    }

    /**
     * @return true if appliance is valid; false otherwise.
     */
    private boolean saveResult() {
        // Don't proceed with save, if no default output is set
        if (mAppliance.getAllOutputs().size() < 1) {
            // Returning false keeps the screen open, since onOptionsItemSelected only finishes on
            // true.
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }

        final ColorPickerView colorPicker1 = findViewById(R.id.colorPickerView);
        final ColorPickerView colorPicker2 = findViewById(R.id.colorPickerView2);
        final SeekBar brightness1 = findViewById(R.id.brightnessSlider);
        final SeekBar brightness2 = findViewById(R.id.brightnessSlider2);
        int r1, g1, b1, r2, g2, b2;

        ColorEnvelope envelope = colorPicker1.getColorEnvelope();
        // getArgb returns alpha, red, green, blue in that order; indexes 1 to 3 take the color and
        // drop alpha. For example, the white swatch gives 255, 255, 255.
        int[] argb = envelope.getArgb();
        r1 = argb[1];
        g1 = argb[2];
        b1 = argb[3];

        envelope = colorPicker2.getColorEnvelope();
        argb = envelope.getArgb();
        r2 = argb[1];
        g2 = argb[2];
        b2 = argb[3];

        // Both panels' colors and brightness always go into the result; selectedOutput tells the
        // receiver which one the user chose. The name and serial always come from output 0.
        RgbOutputBean rgbOutputBean = new RgbOutputBean(r1, g1, b1, r2, g2, b2, brightness1.getProgress(),
                brightness2.getProgress(), mAppliance.getOutput(0).getOutputName(), mAppliance.getOutput(0).getDeviceSerial());
        rgbOutputBean.setSelectedOutput(mSelectedChannel);

        // Gson uses the bean's field names as JSON keys, so renaming a field such as o1_r1 changes
        // the data the receiver sees.
        String outputData = new Gson().toJson(rgbOutputBean);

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
            if (saveResult()) {
                finish();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

    /**
     * Result payload built only in saveResult: the RGB values for both panels, both brightness
     * values, the chosen panel, and output 0's name and serial.
     */
    public class RgbOutputBean {

        /**
         * Stays 0 until setSelectedOutput is called; saveResult calls it right after construction.
         */
        private int selectedOutput;
        /**
         * The first three hold panel 1's red, green and blue; the last three hold panel 2's.
         */
        private int o1_r1, o2_g1, o3_b1, o4_r2, o5_g2, o6_b2;
        private int brightness1, brightness2;
        private String selectedOutputName;
        private String deviceSerial;

        /**
         * Argument order matters: six color values, then the two brightness values, then name and
         * serial.
         */
        RgbOutputBean(int o1_r1, int o2_g1, int o3_b1, int o4_r2, int o5_g2, int o6_b2,
                      int brightness1, int brightness2, String oName, String mDeviceSerial) {
            this.o1_r1 = o1_r1;
            this.o2_g1 = o2_g1;
            this.o3_b1 = o3_b1;
            this.o4_r2 = o4_r2;
            this.o5_g2 = o5_g2;
            this.o6_b2 = o6_b2;

            this.brightness1 = brightness1;
            this.brightness2 = brightness2;

            this.selectedOutputName = oName;
            this.deviceSerial = mDeviceSerial;
        }

        public int getO1_r1() {
            return o1_r1;
        }

        public int getO2_g1() {
            return o2_g1;
        }

        public int getO3_b1() {
            return o3_b1;
        }

        public int getO4_r2() {
            return o4_r2;
        }

        public int getO5_g2() {
            return o5_g2;
        }

        public int getO6_b2() {
            return o6_b2;
        }

        public int getBrightness1() {
            return brightness1;
        }

        public int getBrightness2() {
            return brightness2;
        }

        public int getSelectedOutput() {
            return selectedOutput;
        }

        public void setSelectedOutput(int selectedOutput) {
            this.selectedOutput = selectedOutput;
        }

        public String getSelectedOutputName() {
            return selectedOutputName;
        }

        public void setSelectedOutputName(String selectedOutputName) {
            this.selectedOutputName = selectedOutputName;
        }

        public String getDeviceSerial() {
            return deviceSerial;
        }
    }
}
