/*
 * Builds one scheduled program for a single appliance output and hands it back to the calling
 * screen as a byte command plus the serial of the device that must receive it. The user types a
 * title, picks an hour, a minute and the day toggles, then taps the plus button or the command
 * tile; a dialog picks the appliance, and a type-specific picker activity returns the chosen
 * output as JSON. onActivityResult parses that JSON into one of the command fields and records its
 * type. When OK is tapped, saveProgram dispatches on that type to a builder that packs the bytes
 * through CommandFactory. The activity never transmits anything itself; it only sets its result
 * and finishes.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.dialogs.SelectApplianceDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.FanCoilInfo;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.PowerPlantInfo;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.model.program.Program;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;

import java.util.Locale;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

public class AddProgramActivity extends AppCompatActivity {

    /**
     * Result extra key for the packed byte array; saveProgram puts it into the result intent
     * together with DEVICE_HANDLE_TO_SEND and RESULT_OK, never one without the other.
     */
    public static final String PROGRAM_BYTES_TO_SEND =
            "ir.obrimex.radkituniversal.activities.PROGRAM_BYTES_TO_SEND";
    /**
     * Result extra key for the device serial read from the selected output, which tells the caller
     * which device the bytes are addressed to.
     */
    public static final String DEVICE_HANDLE_TO_SEND =
            "ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SEND";

    /**
     * Request codes tag each picker launch so onActivityResult knows which extra key to read and
     * which setter to call; every value must stay distinct or two pickers' results would be
     * confused.
     */
    private static final int ADD_SWITCH_PROGRAM_REQUEST = 1;
    private static final int ADD_THERMOSTAT_PROGRAM_REQUEST = 2;
    private static final int ADD_DIMMER_PROGRAM_REQUEST = 3;
    private static final int ADD_RGB_PROGRAM_REQUEST = 4;
    /**
     * The TV, custom remote and switch remote codes all lead to setCommandIr, which records all
     * three as Television so they share buildIrCommand when saving.
     */
    private static final int ADD_TV_SCENARIO_REQUEST = 5;
    private static final int ADD_CUSTOM_REMOTE_SCENARIO_REQUEST = 6;
    private static final int ADD_SWITCH_REMOTE_SCENARIO_REQUEST = 7;
    private static final int ADD_FAN_COIL_SCENARIO_REQUEST = 8;
    private static final int ADD_POWER_PLANT_SCENARIO_REQUEST = 9;
    private static final int ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST = 10;
    /**
     * The inputs selection launches the same switch picker as ADD_SWITCH_PROGRAM_REQUEST, so this
     * code is the only thing that marks the returned switch as an input.
     */
    private static final int ADD_INPUTS_PROGRAM_REQUEST = 11;

    private Program mProgram;

    /**
     * Week toggle whose states every builder reads at indexes 5 down to 0, so the layout must give
     * it at least six buttons or the builders throw ArrayIndexOutOfBoundsException.
     */
    private MultiStateToggleButton mstb;
    /**
     * Separate toggle whose first state is always passed last, after the six week flags; it needs
     * at least one button.
     */
    private MultiStateToggleButton mstbF;
    private NumberPicker numberPickerHour;
    private NumberPicker numberPickerMinute;
    private EditText editTitle;
    private SeekBar seekBarFade;
    /**
     * Container of the fade seek bar; onActivityResult hides it on every new selection and shows
     * it again only for dimmer and RGB outputs, the only builders that read the fade value.
     */
    private View seekBarFadeView;

    /**
     * Type of the chosen command, null until a picker returns OK; saveProgram refuses to save
     * while it is null, dispatches on it otherwise, and onResume uses it to choose between the
     * plus button and the selected tile.
     */
    private Class mApplianceCommandType;
    /**
     * Filled by both switch and inputs selections; mApplianceCommandType alone decides whether
     * buildSwitchCommand or buildInputsCommand reads it. Only the command field matching the
     * recorded type is ever read when saving.
     */
    private ScenarioCommandSwitch mSwitchProgramCommand;
    private ThermostatInfo mThermostatProgramCommand;
    private DimmerInfo mDimmerProgramCommand;
    /**
     * Holds the button for TV, custom remote and switch remote selections alike, since all three
     * are saved through buildIrCommand.
     */
    private IrButton mIrProgramCommand;
    private SelectRgbActivity.RgbOutputBean mRgbProgramCommand;
    private FanCoilInfo mFanCoilProgramCommand;
    private PowerPlantInfo mPowerPlantProgramCommand;
    /**
     * Humidity selections are parsed as ThermostatInfo and packed with the thermostat packer, so
     * they share the thermostat field layout.
     */
    private ThermostatInfo mHumidityControlProgramCommand;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets the interceptor installed in onCreate
        // rewrite views as the layout inflates them.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Installs a Calligraphy interceptor that gives inflated text views a default font asset;
        // it must run before setContentView so that this activity's own layout is inflated through
        // it.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_add_program);

        Toolbar toolbar = findViewById(R.id.add_program_toolbar);
        // The toolbar becomes the support action bar so the title, the up arrow and the OK menu
        // from onCreateOptionsMenu attach to it.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up arrow are only set when a bar
        // exists.
        if (ab != null) {

            ab.setTitle(getResources().getString(R.string.activity_add_program));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        editTitle = findViewById(R.id.program_title);

        seekBarFadeView = findViewById(R.id.layout_fade_seekbar);
        seekBarFade = findViewById(R.id.seek_bar_fade);

        FloatingActionButton fab = findViewById(R.id.plus_fab);
        // The plus button and the command tile open the same dialog, so a command already chosen
        // can be replaced by tapping its tile.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectApplianceDialog();
            }
        });

        RelativeLayout rlCommand = findViewById(R.id.layout_command);
        ImageView imageSwitchToggle = rlCommand.findViewById(R.id.image_switch_toggle);

        imageSwitchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApplianceDialog();
            }
        });

        // These setups assign the picker and toggle fields that every builder reads later, so they
        // must run before the user can reach saveProgram.
        setupSeekBarFade();
        setupNumberPickers();
        setupMstbs();
        setupBackground();
    }

    /**
     * Chooses the landscape or portrait background drawable from the current orientation; because
     * it runs only from onCreate, the choice is refreshed only when a rotation recreates the
     * activity.
     */
    private void setupBackground() {

        View v = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            v.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    private void setupSeekBarFade() {

        // Caps the fade at 60, so the dimmer and RGB builders add at most 60 to 110, giving fade
        // codes from 110 to 170.
        seekBarFade.setMax(60);
        seekBarFade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label is rewritten on every change, user-driven or not, and is untouched
                // until the first change, so the layout's own text shows before that; it shows the
                // progress value between two fixed text fragments.
                TextView textViewFadeValue = findViewById(R.id.text_view_fade_value);
                textViewFadeValue.setText("اجرای تدریجی: " + progress + " دقیقه");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupNumberPickers() {

        numberPickerHour = findViewById(R.id.number_hour);
        numberPickerMinute = findViewById(R.id.number_minute);

        // Pads to two digits so that 7 shows as 07; the format uses an explicit locale instead of
        // the device default.
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                Locale locale = new Locale("en-US");
                return String.format(locale, "%02d", value);
            }
        };

        // Hours run 0 to 23 and minutes 0 to 59, so both values fit in the byte casts the builders
        // apply without wrapping.
        numberPickerHour.setMinValue(0);
        numberPickerHour.setMaxValue(23);
        numberPickerHour.setFormatter(formatter);

        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setFormatter(formatter);
    }

    private void setupMstbs() {

        mstb = findViewById(R.id.mstb_week);
        mstbF = findViewById(R.id.mstb_day_friday);

        // Multiple choice lets any number of days be on at once; the builders read one boolean per
        // button from getStates.
        mstb.enableMultipleChoice(true);
        mstbF.enableMultipleChoice(true);
    }

    /**
     * Opens the appliance dialog; a positive click reads the room index, appliance index and type
     * from the dialog and launches the matching picker, while a negative click does nothing, so
     * any earlier selection stays in place.
     */
    private void selectApplianceDialog() {

        SelectApplianceDialog selectApplianceDialog = SelectApplianceDialog.newInstance();
        selectApplianceDialog.setDialogListener(new SelectApplianceDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SelectApplianceDialog dialog) {

                int roomIndex = dialog.getRoomIndex();
                int applianceIndex = dialog.getApplianceIndex();
                Class selectedApplianceType = dialog.getApplianceType();

                // Types are compared by identity against the appliance classes; a type matching
                // none of these branches launches no picker and leaves the screen unchanged.
                if (selectedApplianceType == Switches.class) {

                    startSelectSwitch(roomIndex, applianceIndex);
                } else if (selectedApplianceType == Thermostat.class) {

                    startSelectThermostat(roomIndex, applianceIndex);
                } else if (selectedApplianceType == Dimmer.class) {

                    startSelectDimmer(roomIndex, applianceIndex);
                } else if (selectedApplianceType == Rgb.class) {

                    startSelectRgb(roomIndex, applianceIndex);
                } else if (selectedApplianceType == Television.class) {

                    startSelectTV(roomIndex, applianceIndex);
                } else if (selectedApplianceType == CustomRemote.class) {
                    startSelectCustomRemote(roomIndex, applianceIndex);
                } else if (selectedApplianceType == SwitchRemote.class) {
                    startSelectSwitchRemote(roomIndex, applianceIndex);
                } else if (selectedApplianceType == FanCoil.class) {
                    startSelectFanCoil(roomIndex, applianceIndex);
                } else if (selectedApplianceType == PowerPlant.class) {
                    startSelectPowerPlant(roomIndex, applianceIndex);
                } else if (selectedApplianceType == Humidity.class) {
                    startSelectHumidityControl(roomIndex, applianceIndex);
                } else if (selectedApplianceType == Inputs.class) {
                    startSelectInputsControl(roomIndex, applianceIndex);
                }
            }

            @Override
            public void onDialogNegativeClick(SelectApplianceDialog dialog) {
            }
        });

        selectApplianceDialog.show(getSupportFragmentManager(), "SelectApplianceDialog");
    }

    /**
     * Every picker launch passes the room and appliance indexes under the same two extra keys
     * whatever the target activity, and the result returns to onActivityResult tagged by the
     * request code.
     */
    private void startSelectSwitch(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectSwitchActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_SWITCH_PROGRAM_REQUEST);
    }

    /**
     * Opens the same switch picker as startSelectSwitch; only the request code differs, which
     * makes onActivityResult record the result as Inputs and saving shift the switch number.
     */
    private void startSelectInputsControl(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectSwitchActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_INPUTS_PROGRAM_REQUEST);
    }

    private void startSelectThermostat(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectThermostatActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_THERMOSTAT_PROGRAM_REQUEST);
    }

    private void startSelectDimmer(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectDimmerActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_DIMMER_PROGRAM_REQUEST);
    }

    private void startSelectRgb(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectRgbActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_RGB_PROGRAM_REQUEST);
    }

    private void startSelectTV(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectTvActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_TV_SCENARIO_REQUEST);
    }

    private void startSelectCustomRemote(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectCustomRemoteActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_CUSTOM_REMOTE_SCENARIO_REQUEST);
    }

    private void startSelectSwitchRemote(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectSwitchRemoteActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_SWITCH_REMOTE_SCENARIO_REQUEST);
    }

    private void startSelectFanCoil(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectFanCoilActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_FAN_COIL_SCENARIO_REQUEST);
    }

    private void startSelectPowerPlant(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectPowerPlantActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_POWER_PLANT_SCENARIO_REQUEST);
    }

    private void startSelectHumidityControl(int roomIndex, int applianceIndex) {

        Intent intent = new Intent(this, SelectHumidityControlActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST);
    }

    /**
     * Validates, builds and sets the result, returning whether it succeeded; on false the activity
     * stays open. A title of only spaces trims to empty and is rejected with a toast, and the
     * title is checked before the command, so with both missing only the title message shows.
     */
    private boolean saveProgram() {

        Pair<byte[], String> program;

        String programName = editTitle.getText().toString().trim();
        if (programName.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.no_program_name), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mApplianceCommandType == null) {
            Toast.makeText(this, getResources().getString(R.string.no_program_command), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Custom remote and switch remote never reach this chain as their own types because
        // setCommandIr records them as Television.
        if (mApplianceCommandType == Switches.class) {
            program = buildSwitchCommand(programName);
        } else if (mApplianceCommandType == Thermostat.class) {
            program = buildThermostatCommand(programName);
        } else if (mApplianceCommandType == Dimmer.class) {
            program = buildDimmerCommand(programName);
        } else if (mApplianceCommandType == Rgb.class) {
            program = buildRgbCommand(programName);
        } else if (mApplianceCommandType == Television.class) {
            program = buildIrCommand(programName);
        } else if (mApplianceCommandType == FanCoil.class) {
            program = buildFanCoilCommand(programName);
        } else if (mApplianceCommandType == PowerPlant.class) {
            program = buildPowerPlantCommand(programName);
        } else if (mApplianceCommandType == Humidity.class) {
            program = buildHumidityControlCommand(programName);
        }else if (mApplianceCommandType == Inputs.class) {
            program = buildInputsCommand(programName);
        }  else {
            return false;
        }

        // A null pair also aborts the save without setting a result.
        if (program == null) return false;

        Intent intent = new Intent();
        intent.putExtra(PROGRAM_BYTES_TO_SEND, program.first);
        intent.putExtra(DEVICE_HANDLE_TO_SEND, program.second);
        // This only records the result; onOptionsItemSelected finishes the activity when this
        // method returns true.
        setResult(RESULT_OK, intent);

        return true;
    }

    /**
     * Packs the switch number, its on or off status, the hour, minute and day flags; the device
     * serial from the switch info becomes the handle. The switch number is narrowed to a byte.
     */
    private Pair<byte[], String> buildSwitchCommand(String programName) {
        String deviceHandle = mSwitchProgramCommand.getSwitchInfo().getDeviceSerial();

        // Every builder passes the same literal first and the day flags in the same order: week
        // states from index 5 down to 0, then the separate toggle's first state; changing this
        // order changes which day bit each toggle sets.
        byte[] bytes = CommandFactory.makeProgramSwitchControl("xxxyyy",
                (byte) mSwitchProgramCommand.getSwitchInfo().getSwitchNo(),
                mSwitchProgramCommand.getSwitchStatus(),
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    private Pair<byte[], String> buildInputsCommand(String programName) {
        // Identical to buildSwitchCommand except for the shifted switch number, so input 3 is sent
        // as 15.
        String deviceHandle = mSwitchProgramCommand.getSwitchInfo().getDeviceSerial();

        // inputs are addressed after the 12 switch outputs
        byte[] bytes = CommandFactory.makeProgramSwitchControl("xxxyyy",
                (byte) (mSwitchProgramCommand.getSwitchInfo().getSwitchNo()+12),
                mSwitchProgramCommand.getSwitchStatus(),
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    /**
     * The mode is sent as its enum ordinal, so reordering the constants of
     * ThermostatInfo.OutputMode changes the byte sent; the set and difference temperatures are
     * narrowed to bytes, which keep only their low 8 bits.
     */
    private Pair<byte[], String> buildThermostatCommand(String programName) {

        String deviceHandle = mThermostatProgramCommand.getDeviceSerial();
        int outputNo = mThermostatProgramCommand.getOutputNo();
        ThermostatInfo.OutputMode mode = mThermostatProgramCommand.getOutputMode();
        int settTemp = mThermostatProgramCommand.getSettTemp();
        int diffTemp = mThermostatProgramCommand.getDiffTemp();


        byte[] bytes = CommandFactory.makeProgramThermostatControl("xxxyyy",
                (byte) outputNo,
                (byte) mode.ordinal(),
                (byte) settTemp,
                (byte) diffTemp,
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    /**
     * Packs a fan coil output: the output number plus 5, so output 2 becomes 7; the mode as
     * getMode returns it; the set temperature doubled as a float and truncated, so 21 becomes 42;
     * and a fixed 0 in the fourth slot.
     */
    private Pair<byte[], String> buildFanCoilCommand(String programName) {

        String deviceHandle = mFanCoilProgramCommand.getDeviceSerial();
        mFanCoilProgramCommand.getOutputNo();

        byte[] bytes = CommandFactory.makeProgramFanCoilControl("xxxyyy",
                (byte) (mFanCoilProgramCommand.getOutputNo() + 5),
                mFanCoilProgramCommand.getMode(),
                (byte) (int) (mFanCoilProgramCommand.getSettTemp() * 2.0F),
                (byte) 0,
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);

    }

    /**
     * Reuses the fan coil packer with a fixed output byte of 9 whatever output was selected, the
     * mode's getValue, 0 in the third slot and the difference truncated to a byte in the fourth.
     */
    private Pair<byte[], String> buildPowerPlantCommand(String programName) {

        String deviceHandle = mPowerPlantProgramCommand.getDeviceSerial();
        mPowerPlantProgramCommand.getOutputNo();

        byte[] bytes = CommandFactory.makeProgramFanCoilControl("xxxyyy",
                (byte) (9),
                (byte) mPowerPlantProgramCommand.getMode().getValue(),
                (byte) 0,
                (byte) (int) mPowerPlantProgramCommand.getDiffTemp(),
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    /**
     * Reuses the thermostat packer with a fixed output byte of 8 whatever output was selected;
     * mode ordinal, set value and difference go in the same slots as in buildThermostatCommand.
     */
    private Pair<byte[], String> buildHumidityControlCommand(String programName) {

        String deviceHandle = mHumidityControlProgramCommand.getDeviceSerial();
        mHumidityControlProgramCommand.getOutputNo();
        ThermostatInfo.OutputMode outputMode = mHumidityControlProgramCommand.getOutputMode();
        int settTemp = mHumidityControlProgramCommand.getSettTemp();
        int diffTemp = mHumidityControlProgramCommand.getDiffTemp();

        byte[] bytes = CommandFactory.makeProgramThermostatControl("xxxyyy",
                (byte) (8),
                (byte) outputMode.ordinal(),
                (byte) settTemp,
                (byte) diffTemp,
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    private Pair<byte[], String> buildDimmerCommand(String programName) {

        String deviceHandle = mDimmerProgramCommand.getDeviceSerial();
        int outputNo = mDimmerProgramCommand.getOutputNo();
        int outputValue = mDimmerProgramCommand.getOutputValue();

        // 101 marks a brightness that is replaced by 110 plus the fade minutes
        int brightness1 = 100;
        // Exactly one of the two brightness values carries the fade code and the other stays 100,
        // chosen by the output number.
        int brightness2 = 100;
        // Outputs below 4 put the fade code in brightness2, outputs from 4 up put it in
        // brightness1; for example output 2 with a fade of 15 gives 100 and 125, and output 5 with
        // a fade of 0 gives 110 and 100.
        if (outputNo < 4)
            brightness2 = 101;
        else
            brightness1 = 101;

        if (brightness1 == 101)
            brightness1 = 110 + seekBarFade.getProgress();
        if (brightness2 == 101)
            brightness2 = 110 + seekBarFade.getProgress();

        byte[] bytes = CommandFactory.makeProgramDimmerControl("xxxyyy",
                (byte) outputNo,
                outputValue,
                brightness1,
                brightness2,
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    private Pair<byte[], String> buildRgbCommand(String programName) {

        String deviceHandle = mRgbProgramCommand.getDeviceSerial();
        int selectedOutput = mRgbProgramCommand.getSelectedOutput();
        int o1_r1 = mRgbProgramCommand.getO1_r1();
        int o2_g1 = mRgbProgramCommand.getO2_g1();
        int o3_b1 = mRgbProgramCommand.getO3_b1();
        int o4_r2 = mRgbProgramCommand.getO4_r2();
        int o5_g2 = mRgbProgramCommand.getO5_g2();
        int o6_b2 = mRgbProgramCommand.getO6_b2();

        // 101 marks a brightness that is replaced by 110 plus the fade minutes
        int brightness1 = 101;
        // Both brightness values start as the fade marker; the selected output replaces its own
        // with the stored brightness, and any output other than 1 or 2 keeps the marker in both.
        int brightness2 = 101;
        if (selectedOutput == 1)
            brightness1 = mRgbProgramCommand.getBrightness1();
        if (selectedOutput == 2)
            brightness2 = mRgbProgramCommand.getBrightness2();

        // A stored brightness of exactly 101 is also turned into a fade code; for example output 1
        // with stored brightness 80 and a fade of 30 sends 80 and 140.
        if (brightness1 == 101)
            brightness1 = 110 + seekBarFade.getProgress();
        if (brightness2 == 101)
            brightness2 = 110 + seekBarFade.getProgress();

        byte[] bytes = CommandFactory.makeProgramRgbControl("xxxyyy",
                (byte) selectedOutput,
                o1_r1,
                o2_g1,
                o3_b1,
                o4_r2,
                o5_g2,
                o6_b2,
                brightness1,
                brightness2,
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    /**
     * Packs only the stored button value with the schedule; no output number is sent for IR
     * buttons.
     */
    private Pair<byte[], String> buildIrCommand(String programName) {

        String deviceHandle = mIrProgramCommand.getDeviceSerial();

        byte[] bytes = CommandFactory.makeProgramRemoteControl("xxxyyy",
                mIrProgramCommand.getButtonValue(),
                (byte) numberPickerHour.getValue(),
                (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5],
                mstb.getStates()[4],
                mstb.getStates()[3],
                mstb.getStates()[2],
                mstb.getStates()[1],
                mstb.getStates()[0],
                mstbF.getStates()[0],
                programName);

        return new Pair<byte[], String>(bytes, deviceHandle);
    }

    /**
     * Returns the command tile to a blank gray state before each new selection, so an icon from a
     * TV button or the title of an earlier type does not linger; each setter then overwrites only
     * the parts it uses.
     */
    private void refreshSelectedApplianceView() {

        ImageView imageBg = findViewById(R.id.image_switch_background);
        ImageView imageSwitchIcon = findViewById(R.id.image_switch_image);
        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText("");
        imageBg.setImageResource(R.drawable.switch_back_gray);
        imageSwitchIcon.setImageDrawable(null);
    }

    /**
     * Parses the picker's JSON, records the Switches type and colors the tile green when the
     * command turns the switch on and red when it turns it off, titled with the switch name.
     */
    private void setCommandSwitch(String ss) {

        mSwitchProgramCommand = new Gson().fromJson(ss, ScenarioCommandSwitch.class);
        mApplianceCommandType = Switches.class;

        ImageView imageBg = findViewById(R.id.image_switch_background);
        TextView textTitle = findViewById(R.id.text_title);

        if (mSwitchProgramCommand.getSwitchStatus())
            imageBg.setImageResource(R.drawable.switch_back_green);
        else
            imageBg.setImageResource(R.drawable.switch_back_red);

        textTitle.setText(mSwitchProgramCommand.getSwitchInfo().getSwitchName());
    }

    /**
     * Same as setCommandSwitch except that the Inputs type is recorded, which routes saving to
     * buildInputsCommand.
     */
    private void setCommandInputs(String ss) {

        mSwitchProgramCommand = new Gson().fromJson(ss, ScenarioCommandSwitch.class);
        mApplianceCommandType = Inputs.class;

        ImageView imageBg = findViewById(R.id.image_switch_background);
        TextView textTitle = findViewById(R.id.text_title);

        if (mSwitchProgramCommand.getSwitchStatus())
            imageBg.setImageResource(R.drawable.switch_back_green);
        else
            imageBg.setImageResource(R.drawable.switch_back_red);

        textTitle.setText(mSwitchProgramCommand.getSwitchInfo().getSwitchName());
    }

    /**
     * Only the title is set, so the tile keeps the gray background laid down by
     * refreshSelectedApplianceView; the fan coil, power plant, humidity, dimmer and RGB setters
     * below follow the same pattern.
     */
    private void setCommandThermostat(String ss) {

        mThermostatProgramCommand = new Gson().fromJson(ss, ThermostatInfo.class);
        mApplianceCommandType = Thermostat.class;

        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText(mThermostatProgramCommand.getOutputName());
    }

    private void setCommandFanCoil(String ss) {

        mFanCoilProgramCommand = new Gson().fromJson(ss, FanCoilInfo.class);
        mApplianceCommandType = FanCoil.class;

        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText(mFanCoilProgramCommand.getOutputName());
    }

    private void setCommandPowerPlant(String ss) {

        mPowerPlantProgramCommand = new Gson().fromJson(ss, PowerPlantInfo.class);
        mApplianceCommandType = PowerPlant.class;

        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText(mPowerPlantProgramCommand.getOutputName());

    }

    private void setCommandHumidityControl(String ss) {

        // Humidity results are parsed as ThermostatInfo but recorded under the Humidity type, so
        // saving goes to buildHumidityControlCommand rather than the thermostat builder.
        mHumidityControlProgramCommand = new Gson().fromJson(ss, ThermostatInfo.class);
        mApplianceCommandType = Humidity.class;

        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText(mHumidityControlProgramCommand.getOutputName());
    }

    private void setCommandDimmer(String ss) {

        mDimmerProgramCommand = new Gson().fromJson(ss, DimmerInfo.class);
        mApplianceCommandType = Dimmer.class;

        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText(mDimmerProgramCommand.getOutputName());
    }

    private void setCommandRgb(String ss) {

        mRgbProgramCommand = new Gson().fromJson(ss, SelectRgbActivity.RgbOutputBean.class);
        mApplianceCommandType = Rgb.class;

        TextView textTitle = findViewById(R.id.text_title);

        textTitle.setText(mRgbProgramCommand.getSelectedOutputName());
    }

    /**
     * Always records the Television type whatever the caller passes, so all remote buttons save
     * through buildIrCommand; applianceType only selects how the tile is drawn.
     */
    private void setCommandIr(String ss, Class applianceType) {

        mIrProgramCommand = new Gson().fromJson(ss, IrButton.class);
        mApplianceCommandType = Television.class;

        if (applianceType == Television.class) {

            // Looks up a drawable whose resource name equals the button name; getIdentifier
            // returns 0 when none exists, in which case the icon is cleared and the text IR is
            // shown instead.
            int resId = getApplicationContext().getResources().getIdentifier(mIrProgramCommand.getButtonName(),
                    "drawable", getApplicationContext().getPackageName());
            TextView textTitle = findViewById(R.id.text_title);
            textTitle.setText("");

            ImageView imageSwitchIcon = findViewById(R.id.image_switch_image);
            if (resId > 0) {
                imageSwitchIcon.setImageResource(resId);
            } else {
                imageSwitchIcon.setImageDrawable(null);
                textTitle.setText("IR");
            }

        } else if (applianceType == CustomRemote.class ||
                applianceType == SwitchRemote.class) {

            TextView textTitle = findViewById(R.id.text_title);

            textTitle.setText(mIrProgramCommand.getButtonName());

            ImageView imageSwitchIcon = findViewById(R.id.image_switch_image);
            imageSwitchIcon.setImageDrawable(null);
        }
    }

    /**
     * A cancelled result, or one without data or extras, leaves the previous selection untouched.
     * Android calls this before onResume when a picker returns, so onResume's visibility swap
     * already sees the new type.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {

            Bundle bundle = data.getExtras();
            if (bundle == null) return;

            // The reset and the hidden fade bar come first, so each branch starts from a blank
            // tile and only the dimmer and RGB branches bring the fade bar back.
            refreshSelectedApplianceView();
            seekBarFadeView.setVisibility(View.GONE);

            if (requestCode == ADD_SWITCH_PROGRAM_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND");

                setCommandSwitch(s);

            } else if (requestCode == ADD_THERMOSTAT_PROGRAM_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectThermostatActivity.EXTRA_OUTPUT_INFO");

                setCommandThermostat(s);

            } else if (requestCode == ADD_DIMMER_PROGRAM_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectDimmerActivity.EXTRA_OUTPUT_INFO");

                setCommandDimmer(s);

                seekBarFadeView.setVisibility(View.VISIBLE);

            } else if (requestCode == ADD_RGB_PROGRAM_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectRgbActivity.EXTRA_OUTPUT_INFO");

                setCommandRgb(s);

                seekBarFadeView.setVisibility(View.VISIBLE);

            } else if (requestCode == ADD_TV_SCENARIO_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectTvActivity.EXTRA_SCENARIO_COMMAND");
                setCommandIr(s, Television.class);

            } else if (requestCode == ADD_CUSTOM_REMOTE_SCENARIO_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectCustomRemoteActivity.EXTRA_SCENARIO_COMMAND");
                setCommandIr(s, CustomRemote.class);

            } else if (requestCode == ADD_SWITCH_REMOTE_SCENARIO_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectSwitchRemoteActivity.EXTRA_SCENARIO_COMMAND");
                setCommandIr(s, SwitchRemote.class);
            }

            else if (requestCode == ADD_FAN_COIL_SCENARIO_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectFanCoilActivity.EXTRA_OUTPUT_INFO");

                setCommandFanCoil(s);

            } else if (requestCode == ADD_POWER_PLANT_SCENARIO_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectPowerPlantActivity.EXTRA_OUTPUT_INFO");

                setCommandPowerPlant(s);

            } else if (requestCode == ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST) {

                String s = bundle.getString("ir.obrimex.radkituniversal.SelectHumidityControlActivity.EXTRA_OUTPUT_INFO");

                setCommandHumidityControl(s);
            } else if (requestCode == ADD_INPUTS_PROGRAM_REQUEST) {

                // Inputs read the switch picker's extra key because startSelectInputsControl
                // launched that same picker.
                String s = bundle.getString("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND");
                setCommandInputs(s);
            }
        }
    }

    /**
     * Shows the plus button while nothing is chosen and the selected tile once a command exists;
     * INVISIBLE keeps each view's layout space reserved.
     */
    @Override
    protected void onResume() {

        super.onResume();

        View viewSelectedAppliance = findViewById(R.id.view_selected_appliance);
        FloatingActionButton fab = findViewById(R.id.plus_fab);

        if (mApplianceCommandType == null) {
            fab.setVisibility(View.VISIBLE);
            viewSelectedAppliance.setVisibility(View.INVISIBLE);
        } else {
            fab.setVisibility(View.INVISIBLE);
            viewSelectedAppliance.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu holding the OK item that triggers saveProgram.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // OK finishes only when saveProgram succeeds, so a failed save keeps the screen open with
        // its toast. Returning false for other items, the up arrow included, lets AppCompat route
        // the up arrow to onSupportNavigateUp.
        switch (item.getItemId()) {

            case R.id.item_ok:
                if (saveProgram()) this.finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The cancelled result carries no program bytes, so the caller receives nothing to send;
        // the activity then closes as if back were pressed.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
