/*
 * Lets the user drive the first output of one RGB appliance, looked up by room and appliance index
 * in the shared home data. Taps on colour swatches, the colour wheel and the speed and brightness
 * sliders become RGB or effect commands, sent through ConnectionService to the device that owns
 * that output. Each send marks the output PENDING until a status frame arrives. Frames come in as
 * broadcasts registered in onResume and removed in onPause. DataReceiver keeps only frames for the
 * output's device, decodes colour, speed, brightness and a music state, and pushes them back into
 * the wheel, the sliders and the mic icon, with mColorFromDevice and mMusicStatus shared between
 * the receiver and the UI handlers.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.List;

public class ControlRgbActivity extends AppCompatActivity {

    /**
     * Request code passed by addOutput to startActivityForResult; onActivityResult acts only on
     * results carrying it.
     */
    private static final int ADD_OUTPUT_REQUEST = 1;
    /**
     * Extras key for the appliance position inside its room; onCreate reads it with getInt, so a
     * missing key yields index 0.
     */
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    private static final String TAG = "ControlRgbActivity";
    /**
     * Outputs of the Rgb appliance; every handler reads only element 0, and onActivityResult
     * replaces the contents with a newly chosen output.
     */
    private List<DimmerInfo> mOutputs;
    private Context mContext;
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    private DataProvider mDataProvider;
    /**
     * Last colour decoded from a status frame; the wheel listener paints the preview with it when
     * a selection did not come from the user.
     */
    private int mColorFromDevice;
    /**
     * Music state byte from the last status frame: 1 or 2 match only the output with that number,
     * and 0 matches none. In updateView, 3 lights the icon for any output; in circleImageCallBack,
     * any value other than 0, 1 or 2 counts as active.
     */
    private int mMusicStatus;


    /**
     * Wraps the base context so ViewPump can intercept view inflation, which is where the font
     * interceptor configured in onCreate takes effect.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the Calligraphy font interceptor before setContentView, so the views inflated
        // on the next line get the default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_rgb);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Generic title used until the appliance is resolved; it is replaced by the appliance
            // name further down.
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);


        }
        mContext = this;
        mDataProvider = DataProvider.getInstance(this);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras there are no room and appliance indices, so the screen closes, and the
        // return keeps the rest of onCreate from running.
        if (bundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        // The indices are used as given, with no range check here.
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);

        if (actionBar != null) {
            actionBar.setTitle(appliance.getName());
        }


        // Any appliance that is not an Rgb closes the screen; the title has already been set to
        // its name by then.
        if (!(appliance instanceof Rgb)) {
            finish();
            return;
        }

        Rgb rgb = (Rgb) appliance;
        rgb.resetAllOutputValues();
        mOutputs = rgb.getAllOutputs();

        // Both setup calls read mOutputs or the inflated layout, so they must come after the
        // output list is assigned.
        setupView();
        setupBackground();
    }

    /**
     * Chooses the background drawable from the orientation at the moment onCreate runs.
     */
    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        int currentOrientation = getResources().getConfiguration().orientation;

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            rootLayout.setBackgroundResource(R.drawable.back_10a_light_land);

        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10a_light); // portrait
        }
    }

    private void setupView() {
        RelativeLayout parentRelativeLayout = findViewById(R.id.parentRelative);

        // With no outputs the whole control panel is hidden; the listeners installed below still
        // exist, but each one checks the list size before sending.
        if (mOutputs.size() < 1) {
            parentRelativeLayout.setVisibility(View.GONE);
        } else {
            parentRelativeLayout.setVisibility(View.VISIBLE);
        }

        ImageView powerImageView = findViewById(R.id.img_power);
        RelativeLayout titleRelativeLayout = findViewById(R.id.view_title);
        TextView titleTextView = findViewById(R.id.text_view_title);
        TextView serialTextView = findViewById(R.id.text_view_device_serial);
        SeekBar speedSlideBar = findViewById(R.id.speedSlider);
        SeekBar brightnessSlideBar = findViewById(R.id.brightnessSlider);

        powerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The power button sends an all-zero colour to the first output, with the same
                // 0x65 speed and brightness arguments the colour swatches use.
                if (mOutputs != null && mOutputs.size() >= 1) {
                    DimmerInfo dimmerInfo = mOutputs.get(0);
                    sendRgbCommand(dimmerInfo, 0, 0, 0, 0x65, 0x65, true,false);
                }
            }
        });

        if (mOutputs != null && mOutputs.size() > 0) {
            titleTextView.setText(mOutputs.get(0).getOutputName());
            // Shows the output number and device serial, for example "R1 - S/" followed by the
            // serial for output 1.
            serialTextView.setText("R" + mOutputs.get(0).getOutputNo() + " - S/" + mOutputs.get(0).getDeviceSerial());
        }
        titleRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the rename dialog; returning false leaves the long click
                // unconsumed.
                renameOutputDialog();
                return false;
            }
        });

        speedSlideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Speed goes out only when the finger is released, so a drag produces one command
            // rather than one per progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (mOutputs != null && mOutputs.size() >= 1) {
                    DimmerInfo dimmerInfo = mOutputs.get(0);
                    // Speed commands carry a zero colour and the fixed 0x65 brightness argument,
                    // with passOutputThree set to true.
                    sendRgbCommand(dimmerInfo, 0, 0, 0, speedSlideBar.getProgress(), 0x65, true,true);
                }
            }
        });

        setupColorPickerView();
    }

    /**
     * Shows a text dialog. A trimmed, non-empty name is written to the first output, the home is
     * saved and the title is refreshed. Blank input and the negative button change nothing.
     */
    private void renameOutputDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_output_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if (name.isEmpty()) {
                    return;
                }

                mOutputs.get(0).setOutputName(name);
                mDataProvider.saveHome();
                updateView();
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
     * Shared click handler keyed by view id. Plain colour ids send an RGB command. Ids ending in d
     * send effect 2 with one colour, and the pair ids send effect 2 with two colours. img_rgb
     * sends effect 3, and img_music chooses between effects 4 and 5.
     */
    public void circleImageCallBack(View view) {
        if (mOutputs != null && mOutputs.size() >= 1) {
            DimmerInfo dimmerInfo = mOutputs.get(0);
            SeekBar brightnessSlideBar = findViewById(R.id.brightnessSlider);
            switch (view.getId()) {

                case R.id.img_r: // red
                    sendRgbCommand(dimmerInfo, 255, 0, 0, 0x65, 0x65, true,false);
                    break;
                case R.id.img_g: // green
                    sendRgbCommand(dimmerInfo, 0, 255, 0, 0x65, 0x65, true,false);
                    break;
                case R.id.img_b: // blue
                    sendRgbCommand(dimmerInfo, 0, 0, 255, 0x65, 0x65, true,false);
                    break;
                case R.id.img_y: // yellow
                    sendRgbCommand(dimmerInfo, 255, 255, 0, 0x65, 0x65, true,false);
                    break;
                case R.id.img_p: // purple
                    sendRgbCommand(dimmerInfo, 255, 0, 255, 0x65, 0x65, true,false);
                    break;
                case R.id.img_c: // cyan
                    sendRgbCommand(dimmerInfo, 0, 255, 255, 0x65, 0x65, true,false);
                    break;
                case R.id.img_w: // white
                    sendRgbCommand(dimmerInfo, 255, 255, 255, 0x65, 0x65, true,false);
                    break;
                case R.id.img_rd:
                    sendEffectCommand(dimmerInfo, 2, 255, 0, 0, 0, 0, 0);
                    break;
                case R.id.img_gd:
                    sendEffectCommand(dimmerInfo, 2, 0, 255, 0, 0, 0, 0);
                    break;
                case R.id.img_bd:
                    sendEffectCommand(dimmerInfo, 2, 0, 0, 255, 0, 0, 0);
                    break;
                case R.id.img_yd:
                    sendEffectCommand(dimmerInfo, 2, 255, 255, 0, 0, 0, 0);
                    break;
                case R.id.img_pd:
                    sendEffectCommand(dimmerInfo, 2, 255, 0, 255, 0, 0, 0);
                    break;
                case R.id.img_wd:
                    sendEffectCommand(dimmerInfo, 2, 255, 255, 255, 0, 0, 0);
                    break;
                case R.id.img_rp: // red purple
                    sendEffectCommand(dimmerInfo, 2, 255, 0, 0, 255, 0, 255);
                    break;
                case R.id.img_rb: // red blue
                    sendEffectCommand(dimmerInfo, 2, 255, 0, 0, 0, 0, 255);
                    break;
                case R.id.img_gb: // green blue
                    sendEffectCommand(dimmerInfo, 2, 0, 255, 0, 0, 0, 255);
                    break;
                case R.id.img_bc: // blue cyan
                    sendEffectCommand(dimmerInfo, 2, 0, 0, 255, 0, 255, 255);
                    break;
                case R.id.img_rgb:
                    sendEffectCommand(dimmerInfo, 3, 0, 0, 0, 0, 0, 0);
                    break;
                case R.id.img_music:
                    // 5 while music mode is active for this output, otherwise 4
                    int effectType;
                    // Example: state 1 with output 2 gives 4, state 2 with output 2 gives 5, and
                    // state 3 gives 5 for either output.
                    switch (mMusicStatus) {
                        case 0:
                            effectType = 4;
                            break;
                        case 1:
                            effectType = (dimmerInfo.getOutputNo() == 1) ? 5 : 4;
                            break;
                        case 2:
                            effectType = (dimmerInfo.getOutputNo() == 2) ? 5 : 4;
                            break;
                        default:
                            effectType = 5;
                            break;
                    }
                    sendEffectCommand(dimmerInfo, effectType, 0, 0, 0, 0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Wires the colour wheel and the brightness slider; both read the wheel's current colour and
     * send it to the first output.
     */
    private void setupColorPickerView() {
        final ImageView imageViewPrev = findViewById(R.id.colorPrev);
        final SeekBar brightnessSlideBar = findViewById(R.id.brightnessSlider);

        final ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
        
        colorPickerView.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                // Programmatic selections, such as those made by updateColorPickerView after a
                // status frame, only repaint the preview with the device colour and send nothing,
                // so a received status is not sent back out.
                if (!fromUser) {
                    imageViewPrev.setBackgroundColor(mColorFromDevice);
                } else {
                    imageViewPrev.setBackgroundColor(envelope.getColor());
    
                    int[] selectedColors = envelope.getArgb();
                    int red, green, blue;
                    // The ARGB array holds alpha at index 0, so the three channels are taken from
                    // indexes 1 to 3.
                    red = selectedColors[1];
                    green = selectedColors[2];
                    blue = selectedColors[3];
    
                    if (mOutputs != null && mOutputs.size() >= 1) {
                        DimmerInfo dimmerInfo = mOutputs.get(0);
                        sendRgbCommand(dimmerInfo, red, green, blue, 0x65, 0x65, true, false);
                    }
                }
            }
        });

        brightnessSlideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the brightness slider is released, the command re-sends the colour
                // currently on the wheel together with the new brightness, while speed stays at
                // 0x65.
                int[] color = colorPickerView.getColorEnvelope().getArgb();
                int red, green, blue;
                red = color[1];
                green = color[2];
                blue = color[3];

                if (mOutputs != null && mOutputs.size() >= 1) {
                    DimmerInfo dimmerInfo = mOutputs.get(0);
                    sendRgbCommand(dimmerInfo, red, green, blue, 0x65, brightnessSlideBar.getProgress(),true,true);
                }
            }
        });
    }

    /**
     * Refreshes the title, the pending highlight and the mic icon from the first output and
     * mMusicStatus. It runs after every send, rename, added output and status frame.
     */
    private void updateView() {
        final CardView outputCard = findViewById(R.id.card_view_parent);
        final TextView deviceSerialTextView = findViewById(R.id.text_view_title);
        final RelativeLayout borderLayout = findViewById(R.id.view_title);
        final RelativeLayout parentRelativeLayout = findViewById(R.id.parentRelative);
        final RelativeLayout indoorOutdoorRelative = findViewById(R.id.card_view_border);
        final ImageView musicImage = findViewById(R.id.img_music);

        if (mOutputs.size() < 1) {
            parentRelativeLayout.setVisibility(View.GONE);
        } else {
            parentRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (mOutputs == null || mOutputs.size() < 1) {
            outputCard.setVisibility(View.INVISIBLE);
            return;
        }

        final DimmerInfo info = mOutputs.get(0);

        outputCard.setVisibility(View.VISIBLE);
        deviceSerialTextView.setText(info.getOutputName());

        // send*Command sets PENDING, which shows the rounded background; handleStatusCode sets ON,
        // which clears it again.
        switch (info.getOutputStatus()) {
            case ON:
            case OFF:
                indoorOutdoorRelative.setBackgroundColor(Color.TRANSPARENT);
                break;
            case PENDING:
                indoorOutdoorRelative.setBackgroundResource(R.drawable.bg_rounded);
                break;
        }

        // The icon is reset to off first, so states 1 and 2 light it only when the output number
        // matches. State 0, and states 1 or 2 with a non-matching output, leave it off.
        musicImage.setImageResource(R.drawable.mic_off);
        switch (mMusicStatus) {
            case 3:
                musicImage.setImageResource(R.drawable.mic_on);
                break;
            case 2:
                if (info.getOutputNo() == 2)
                    musicImage.setImageResource(R.drawable.mic_on);
                break;
            case 1:
                if (info.getOutputNo() == 1)
                    musicImage.setImageResource(R.drawable.mic_on);
                break;
        }
    }

    private void updateColorPickerView(int red, int green, int blue) {
        // Each channel is raised to at least 2 before it reaches the wheel, so a reported (0, 255,
        // 0) is shown as (2, 255, 2).
        int color = Color.argb(255, (red < 2 ? 2 : red), green < 2 ? 2 : green, blue < 2 ? 2 : blue);
        ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
        // selectByHsvColor declares IllegalAccessException; the exception is only printed, and
        // setPureColor and updateView still run.
        try {
            colorPickerView.selectByHsvColor(color);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        colorPickerView.setPureColor(color);
        updateView();
    }

    /**
     * Sets progress directly. Both slider listeners send only in onStopTrackingTouch, so these
     * programmatic changes send no command.
     */
    private void updateSliders(int speed, int brightness) {
        SeekBar brightnessSlider = findViewById(R.id.brightnessSlider);
        SeekBar speedSlider = findViewById(R.id.speedSlider);
        brightnessSlider.setProgress(brightness);
        speedSlider.setProgress(speed);
    }

    /**
     * Without a running ConnectionService the command is dropped and the status is left unchanged.
     * Otherwise the frame goes to the first output's device serial, with the output number cast to
     * a byte, and the output is marked PENDING and redrawn.
     */
    private void sendRgbCommand(DimmerInfo dimmerInfo, int redValue, int greenValue, int blueValue, int speedValue, int brightnessValue, boolean sendResponse,boolean passOutputThree) {
        if (ConnectionService.getInstance() == null) {
            return;
        }
        String handle = mOutputs.get(0).getDeviceSerial();
        ConnectionService.getInstance().send(handle, CommandFactory.makeRgbControl("xxxyyy", (byte) dimmerInfo.getOutputNo(),false, redValue, greenValue, blueValue, speedValue, brightnessValue,sendResponse,passOutputThree));
        dimmerInfo.setOutputStatus(DimmerInfo.OutputStatus.PENDING);
        updateView();
    }

    /**
     * Follows the same path as sendRgbCommand, but builds an effect frame carrying an effect type
     * byte and two colours.
     */
    private void sendEffectCommand(DimmerInfo dimmerInfo, int effectType, int redValue1, int greenValue1, int blueValue1, int redValue2, int greenValue2, int blueValue2) {
        if (ConnectionService.getInstance() == null) {
            return;
        }
        String handle = mOutputs.get(0).getDeviceSerial();
        ConnectionService.getInstance().send(handle, CommandFactory.makeRgbEffectControl("xxxyyy", (byte) dimmerInfo.getOutputNo(), (byte) effectType, redValue1, greenValue1, blueValue1, redValue2, greenValue2, blueValue2));
        dimmerInfo.setOutputStatus(DimmerInfo.OutputStatus.PENDING);
        updateView();
    }

    /**
     * Opens AddSwitchesActivity filtered to the RGB device type; the chosen outputs come back in
     * onActivityResult under ADD_OUTPUT_REQUEST.
     */
    private void addOutput() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.RGB.toString());
        startActivityForResult(intent, ADD_OUTPUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }

        // Each selected number clears the list before it is added, so the list ends with one
        // output: the last number chosen, named "RGB" plus that number, for example RGB2. The home
        // is then saved.
        if (requestCode == ADD_OUTPUT_REQUEST) {
            String deviceHandle = bundle.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");

            List<Integer> selectedOutputs = bundle.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");
            if (selectedOutputs == null || selectedOutputs.size() == 0) {
                return;
            }

            for (int outputNumber : selectedOutputs) {
                DimmerInfo dimmerInfo = new DimmerInfo(outputNumber, "RGB" + outputNumber, deviceHandle);
                mOutputs.clear();
                mOutputs.add(dimmerInfo);
                updateView();
                mDataProvider.saveHome();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connection status actions for both TCP and MQTT transports go to
        // mConnectionStatusReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.tcp.connected");
        intentFilter.addAction("ir.obrimex.tcp.connect.failed");
        intentFilter.addAction("ir.obrimex.tcp.disconnected");

        intentFilter.addAction("ir.obrimex.mqtt.connected");
        intentFilter.addAction("ir.obrimex.mqtt.device.connected");
        intentFilter.addAction("ir.obrimex.mqtt.connect.failed");
        intentFilter.addAction("ir.obrimex.mqtt.disconnected");
        // On Android 13 and later both receivers are registered as not exported, so broadcasts
        // from other apps do not reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mConnectionStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mConnectionStatusReceiver, intentFilter);
        }

        intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.mqtt.data");
        intentFilter.addAction("ir.obrimex.tcp.data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mDataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mDataReceiver, intentFilter);
        }

        // With no outputs, no status request is made; the receivers are already registered, which
        // keeps the unregister calls in onPause balanced.
        if (mOutputs.size() < 1)
            return;

        // If the service is not running it is started. Otherwise the device is asked for its
        // current status, and the reply comes back through DataReceiver.
        if (ConnectionService.getInstance() == null) {
            Intent intent = new Intent(this, ConnectionService.class);
            this.startService(intent);
        } else {
            String handle = mOutputs.get(0).getDeviceSerial();
            ConnectionService.getInstance().send(handle, CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receivers registered in onResume; the two calls must stay paired with
        // that registration.
        this.unregisterReceiver(mConnectionStatusReceiver);
        this.unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // The add-output menu item appears only when the admin view setting is on.
        if (Settings.isAdminViewEnabled(this)) {
            menuInflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_add) {
            addOutput();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as the back button.
        super.onBackPressed();
        return true;
    }

    /**
     * Registered in onResume for the connection status actions; its onReceive takes no action.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Decodes device frames for this screen. It drops frames with no action, from a device other
     * than the first output's, or with an empty payload, then finds where the status payload
     * starts for the transport used.
     */
    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The handle extra must name a known device whose serial equals the first output's
            // device serial; any other frame is dropped.
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if (device == null) {
                return;
            }

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null || data.length < 1) {
                return;
            }

            if (action.equals("ir.obrimex.mqtt.data")) {
                // An MQTT frame starts with two token bytes followed by a type byte, so its
                // payload starts at 3. A TCP frame starts with the type byte, so its payload
                // starts at 1. Only types 1 and 3 are decoded.
                if (data.length > 2 && checkMqttToken(device, data, 0)) {
                    switch (data[2]) {
                        case 1:
                        case 3:
                            handleStatusCode(device, data, 3);
                            break;
                    }
                }
            } else if (action.equals("ir.obrimex.tcp.data")) {
                switch (data[0]) {
                    case 1:
                    case 3:
                        handleStatusCode(device, data, 1);
                        break;
                }
            }

            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Resolves the handle to a device and returns it only when its serial matches the first
         * output's device serial, otherwise null.
         */
        private ObrimexDevice getDevice(String deviceHandle) {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (device == null) {
                return null;
            }

            if (device.getSerialNumber().equals(mOutputs.get(0).getDeviceSerial())) {
                return device;
            } else {
                return null;
            }
        }

        /**
         * Accepts an MQTT frame only when its first two bytes equal bytes 4 and 5 of the device's
         * internet token string.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] deviceData, int offset) {
            if (mOutputs.size() == 0) {
                return false;
            }

            // For a device on a bus, the token of its bus master is compared. A device whose
            // master is gone from the home fails the check.
            byte[] currentToken = device.getInternetToken().getBytes();
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (master == null) {
                    return false;
                }
                currentToken = master.getInternetToken().getBytes();
            }
            // The token must have at least 6 bytes for indexes 4 and 5 to exist.
            if (deviceData == null || deviceData.length < 2 || currentToken.length < 6) {
                return false;
            }
            if (deviceData[0] == currentToken[4] && deviceData[1] == currentToken[5]) {
                return true;
            }

            return false;
        }

        /**
         * Payload layout from offset: bytes 0 to 2 are the RGB of output 1 and bytes 3 to 5 the
         * RGB of output 2. Bytes 6 and 7 are the speeds and bytes 8 and 9 the brightness values,
         * for output 1 and output 2 in turn, and byte 10 is the music state. The length check
         * makes sure byte offset+10 exists.
         */
        private void handleStatusCode(ObrimexDevice device, byte[] data, int offset) {
            if (mOutputs == null || mOutputs.size() < 1) {
                return;
            }
            if (data == null || offset < 0 || data.length <= offset + 10) {
                return;
            }

            final DimmerInfo dimmerInfo = mOutputs.get(0);
            // Example: a TCP frame with offset 1 for output 2 reads RGB from bytes 4 to 6, speed
            // from byte 8 and brightness from byte 10.
            int oNO = offset + ((dimmerInfo.getOutputNo() == 1) ? (0) : (3));
            int redValue = (data[oNO] & 0xFF);
            int greenValue = (data[oNO + 1] & 0xFF);
            int blueValue = (data[oNO + 2] & 0xFF);

            // ON clears the pending highlight when updateView runs from updateColorPickerView.
            dimmerInfo.setOutputStatus(DimmerInfo.OutputStatus.ON);

            // Stored before the wheel is moved, so the listener's non-user branch paints the
            // preview with this colour.
            mColorFromDevice = Color.argb(255, redValue, greenValue, blueValue);

            int oNOSpeed = offset + 6 + ((dimmerInfo.getOutputNo() == 1) ? (0) : (1));
            int speedValue = data[oNOSpeed];
            int blOffset = offset + 8 + ((dimmerInfo.getOutputNo() == 1) ? (0) : (1));
            int brightnessValue = data[blOffset];

            // Stored before updateColorPickerView, which calls updateView, so the mic icon
            // reflects the new state.
            mMusicStatus = data[offset + 10];
            updateColorPickerView(redValue, greenValue, blueValue);
            updateSliders(speedValue, brightnessValue);
        }
    }
}
