/*
 * Lets the user build or edit a scenario, which is a title, an image name, an ordered list of
 * appliance commands and a repeat count, and hands it back to the caller as result extras. If the
 * launching intent carries EXTRA_SCENARIO_POSITION, the screen is in edit mode and is preloaded
 * from the intent; otherwise it starts empty. A command is added in steps: the add button or a tap
 * on a listed command opens SelectApplianceDialog, the chosen appliance type starts its own
 * selection activity with a distinct request code, and onActivityResult passes the returned JSON
 * to addCommand. The mIsCommandEdit and mPosCommandEdit fields decide whether the result is
 * appended or replaces an item, and they are saved with the command list when the activity is
 * recreated. The OK menu item validates and sets RESULT_OK; navigating up sets RESULT_CANCELED.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.ScenarioCommandViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SelectApplianceDialog;
import ir.obrimex.radkituniversal.fragments.ScenarioFragment;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.FanCoilInfo;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.PowerPlantInfo;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;
import ir.obrimex.radkituniversal.model.scenario.ScenarioItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddScenarioActivity extends AppCompatActivity {
    /**
     * Extra keys used both for the input intent in edit mode and for the result intent, so a
     * caller reads the result with the same names it used to launch; the presence of the position
     * key is what selects edit mode.
     */
    public static final String EXTRA_SCENARIO_POSITION = "ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_POSITION";
    public static final String EXTRA_SCENARIO_TITLE = "ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_TITLE";
    public static final String EXTRA_SCENARIO_IMAGE = "ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_IMAGE";
    public static final String EXTRA_SCENARIO_COMMANDS = "ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_COMMANDS";
    public static final String EXTRA_SCENARIO_NUM_EXEC = "ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_NUM_EXEC";
    /**
     * One request code per appliance type; onActivityResult uses the code alone to pick both the
     * result extra key and the appliance class passed to addCommand, so each value must stay
     * unique.
     */
    private static final int ADD_SWITCH_SCENARIO_REQUEST = 1;
    private static final int ADD_THERMOSTAT_SCENARIO_REQUEST = 2;
    private static final int ADD_DIMMER_SCENARIO_REQUEST = 3;
    private static final int ADD_RGB_SCENARIO_REQUEST = 4;
    private static final int ADD_TV_SCENARIO_REQUEST = 5;
    private static final int ADD_CUSTOM_REMOTE_SCENARIO_REQUEST = 6;
    private static final int ADD_SWITCH_REMOTE_SCENARIO_REQUEST = 7;
    private static final int ADD_FAN_COIL_SCENARIO_REQUEST = 8;
    private static final int ADD_POWER_PLANT_SCENARIO_REQUEST = 9;
    private static final int ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST = 10;
    /**
     * Gson cannot recover List<ScenarioItem> from a plain class because of type erasure, so this
     * token is used for every serialization and parse of the command list; it is public so the
     * JSON in EXTRA_SCENARIO_COMMANDS can be read back with the same type.
     */
    public static final Type SCENARIO_ITEM_LIST_TYPE = new TypeToken<List<ScenarioItem>>() {
    }.getType();

    private static final String TAG = "AddScenarioActivity";
    /**
     * Bundle keys for the state that must survive recreation while a selection activity is open:
     * the command list as JSON and the append/replace flag with its target position.
     */
    private static final String STATE_COMMANDS = "ir.obrimex.radkituniversal.activities.STATE_COMMANDS";
    private static final String STATE_IS_COMMAND_EDIT = "ir.obrimex.radkituniversal.activities.STATE_IS_COMMAND_EDIT";
    private static final String STATE_POS_COMMAND_EDIT = "ir.obrimex.radkituniversal.activities.STATE_POS_COMMAND_EDIT";

    private EditText editTitle;
    private ImageView imageScenario;
    private NumberPicker pickerNumExec;

    /**
     * True when the next selection result should replace the item at mPosCommandEdit instead of
     * being appended; set by a tap on a listed command and cleared only by the add button, not by
     * cancelling the dialog or the selection.
     */
    private boolean mIsCommandEdit;
    private int mPosCommandEdit;

    /**
     * Holds the only copy of the command list; saveScenario and onSaveInstanceState both serialize
     * its getData() list.
     */
    private ScenarioCommandViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The interceptor must be registered before setContentView so the default font applies to
        // views inflated from this layout.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_add_scenario);

        // Setup Action Bar
        Toolbar toolbar = findViewById(R.id.add_scenarios_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title text is chosen by the same test setupEditView uses for edit mode: the mere
            // presence of the position extra.
            actionBar.setTitle(getIntent().hasExtra(EXTRA_SCENARIO_POSITION) ?
                    getResources().getString(R.string.activity_edit_scenario) :
                    getResources().getString(R.string.activity_add_scenario));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        editTitle = findViewById(R.id.scenario_title);
        imageScenario = findViewById(R.id.scenario_image);

        FloatingActionButton fabAdd = findViewById(R.id.plus_fab);
        // A fresh add always appends, so the edit flag left over from an earlier tap on a command
        // is cleared here before the dialog opens.
        fabAdd.setOnClickListener(view -> {
            mIsCommandEdit = false;
            selectApplianceDialog();
        });

        // Order matters: the picker and adapter must exist before setupEditView writes into them.
        setupNumberPickerView();
        setupRecyclerView();
        setupEditView();
        // On recreation the adapter is rebuilt first, which discards the commands setupEditView
        // just loaded from the intent, so the saved list replaces them rather than being appended
        // after a duplicate copy.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_COMMANDS)) {
            setupRecyclerView();
            List<ScenarioItem> commands = new Gson().fromJson(
                    savedInstanceState.getString(STATE_COMMANDS), SCENARIO_ITEM_LIST_TYPE);
            if (commands != null) {
                for (ScenarioItem command : commands) {
                    mAdapter.addCommand(command);
                }
            }
            // Restoring these lets a selection result that arrives after recreation still replace
            // the right item instead of being appended.
            mIsCommandEdit = savedInstanceState.getBoolean(STATE_IS_COMMAND_EDIT);
            mPosCommandEdit = savedInstanceState.getInt(STATE_POS_COMMAND_EDIT);
        }
        setupBackground();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is stored as one JSON string using the shared list type, mirroring how
        // onCreate parses it back.
        outState.putString(STATE_COMMANDS, new Gson().toJson(mAdapter.getData(), SCENARIO_ITEM_LIST_TYPE));
        outState.putBoolean(STATE_IS_COMMAND_EDIT, mIsCommandEdit);
        outState.putInt(STATE_POS_COMMAND_EDIT, mPosCommandEdit);
    }

    private void setupBackground() {
        View v = findViewById(R.id.root_layout);

        int orientation = getResources().getConfiguration().orientation;
        // Picks a landscape or portrait background from the current configuration; it runs on each
        // creation, so a rotation that recreates the activity gets the matching drawable.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            v.setBackgroundResource(R.drawable.back_10b_light_land);
        else
            v.setBackgroundResource(R.drawable.back_10b_light);
    }

    private void setupNumberPickerView() {
        pickerNumExec = findViewById(R.id.number_execute);
        // The repeat count ranges from 1 to 100; the formatter shows a text label instead of the
        // number only at 100, while getValue still returns the integer 100.
        pickerNumExec.setMinValue(1);
        pickerNumExec.setMaxValue(100);
        pickerNumExec.setFormatter(value -> {
            if (value == 100)
                return "بینهایت";
            return String.valueOf(value);
        });
    }

    private void setupRecyclerView() {
        RecyclerView recycler = findViewById(R.id.recycler_view_scenario_commands);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets the editor listener, so a tap on any listed command starts the replace
        // flow through selectApplianceDialog.
        mAdapter = new ScenarioCommandViewAdapter(this, new ArrayList<>(),
                new ScenarioCommandEditorListener(), this);
        recycler.setAdapter(mAdapter);
    }

    private void setupEditView() {
        // Without the position extra this is add mode and nothing is preloaded.
        if (!getIntent().hasExtra(EXTRA_SCENARIO_POSITION))
            return;

        //determine extras
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return;

        editTitle.setText(extras.getString(EXTRA_SCENARIO_TITLE));
        String imagePrivateName = extras.getString(EXTRA_SCENARIO_IMAGE);
        // set image resource id
        int id = getResources().getIdentifier(imagePrivateName, "drawable", getPackageName());
        imageScenario.setImageResource(id);
        imageScenario.setTag(imagePrivateName);

        // set commands
        String commandsStr = extras.getString(EXTRA_SCENARIO_COMMANDS);
        // Commands arrive as the same JSON list that saveScenario produces, and are appended one
        // by one through the adapter.
        List<ScenarioItem> commands = new Gson().fromJson(commandsStr, SCENARIO_ITEM_LIST_TYPE);
        if (commands != null) {
            for (ScenarioItem command : commands) {
                mAdapter.addCommand(command);
            }
        }

        // set number execution
        pickerNumExec.setValue(extras.getInt(EXTRA_SCENARIO_NUM_EXEC));
    }

    /**
     * Open dialog to select appliance (switch, thermostat, tv, custom remote, etc...)
     */
    private void selectApplianceDialog() {
        SelectApplianceDialog dialog = SelectApplianceDialog.newInstance();
        dialog.setDialogListener(new SelectApplianceDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SelectApplianceDialog dialog) {
                // The dialog reports a room index, an appliance index and the appliance class; the
                // class alone picks which selection activity opens, and the two indices are
                // forwarded unchanged.
                int roomIdx = dialog.getRoomIndex();
                int roleIdx = dialog.getApplianceIndex();
                Class<?> applianceClass = dialog.getApplianceType();

                // Classes are compared by identity, so only these exact classes are handled; any
                // other class returned by the dialog starts nothing.
                if (applianceClass == Switches.class) {
                    startSelectSwitch(roomIdx, roleIdx);
                } else if (applianceClass == Thermostat.class) {
                    startSelectThermostat(roomIdx, roleIdx);
                } else if (applianceClass == Dimmer.class) {
                    startSelectDimmer(roomIdx, roleIdx);
                } else if (applianceClass == Rgb.class) {
                    startSelectRgb(roomIdx, roleIdx);
                } else if (applianceClass == Television.class) {
                    startSelectTV(roomIdx, roleIdx);
                } else if (applianceClass == CustomRemote.class) {
                    startSelectCustomRemote(roomIdx, roleIdx);
                } else if (applianceClass == SwitchRemote.class) {
                    startSelectSwitchRemote(roomIdx, roleIdx);
                } else if (applianceClass == FanCoil.class) {
                    startSelectFanCoil(roomIdx, roleIdx);
                } else if (applianceClass == PowerPlant.class) {
                    startSelectPowerPlant(roomIdx, roleIdx);
                } else if (applianceClass == Humidity.class) {
                    startSelectHumidityControl(roomIdx, roleIdx);
                }
            }

            @Override
            public void onDialogNegativeClick(SelectApplianceDialog dialog) {

            }
        });
        dialog.show(getSupportFragmentManager(), "SelectApplianceDialog");
    }

    /**
     * Start switch select activity
     */
    private void startSelectSwitch(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectSwitchActivity.class);
        // The same two key strings, both named after the switch selector, are sent to every
        // selection activity below.
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // The result comes back in onActivityResult, where this request code maps it to the switch
        // result key and Switches.class.
        startActivityForResult(intent, ADD_SWITCH_SCENARIO_REQUEST);
    }

    /**
     * Start thermostat select activity
     */
    private void startSelectThermostat(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectThermostatActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the thermostat output key and Thermostat.class.
        startActivityForResult(intent, ADD_THERMOSTAT_SCENARIO_REQUEST);
    }

    /**
     * Start dimmer select activity
     */
    private void startSelectDimmer(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectDimmerActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the dimmer output key and Dimmer.class.
        startActivityForResult(intent, ADD_DIMMER_SCENARIO_REQUEST);
    }

    /**
     * Start rgb select activity
     */
    private void startSelectRgb(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectRgbActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the RGB output key and Rgb.class.
        startActivityForResult(intent, ADD_RGB_SCENARIO_REQUEST);
    }

    /**
     * Start tv select activity
     */
    private void startSelectTV(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectTvActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the TV command key and Television.class.
        startActivityForResult(intent, ADD_TV_SCENARIO_REQUEST);
    }

    /**
     * Start custom remote select activity
     */
    private void startSelectCustomRemote(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectCustomRemoteActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the custom remote command key and CustomRemote.class.
        startActivityForResult(intent, ADD_CUSTOM_REMOTE_SCENARIO_REQUEST);
    }

    /**
     * Start switch remote select activity
     */
    private void startSelectSwitchRemote(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectSwitchRemoteActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the switch remote command key and SwitchRemote.class.
        startActivityForResult(intent, ADD_SWITCH_REMOTE_SCENARIO_REQUEST);
    }

    /**
     * Start fan coil select activity
     */
    private void startSelectFanCoil(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectFanCoilActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the fan coil output key and FanCoil.class.
        startActivityForResult(intent, ADD_FAN_COIL_SCENARIO_REQUEST);
    }

    /**
     * Start power plant select activity
     */
    private void startSelectPowerPlant(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectPowerPlantActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the power plant output key and PowerPlant.class.
        startActivityForResult(intent, ADD_POWER_PLANT_SCENARIO_REQUEST);
    }

    /**
     * Start humidity control select activity
     */
    private void startSelectHumidityControl(int roomIdx, int roleIdx) {
        // send appliance location to another activity for select one
        Intent intent = new Intent(AddScenarioActivity.this, SelectHumidityControlActivity.class);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIdx);
        intent.putExtra("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", roleIdx);

        // Mapped back in onActivityResult to the humidity control output key and Humidity.class.
        startActivityForResult(intent, ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST);
    }

    /**
     * Validate the scenario and set it as the activity result
     *
     * @return true if the scenario is valid and the result was set, otherwise false
     */
    private boolean saveScenario() {
        String imagePrivateName;
        String title = editTitle.getText().toString();
        // The image name comes from the tag set in setupEditView; in add mode nothing shown here
        // sets it, so the fallback name below is used.
        imagePrivateName = (String) imageScenario.getTag();
        String commandsJson = new Gson().toJson(mAdapter.getData(), SCENARIO_ITEM_LIST_TYPE);
        if (imagePrivateName == null)
            imagePrivateName = "app_scenario";

        // check inputs
        if (title.trim().isEmpty()) {
            Toast.makeText(this, "لطفا نام سناریو را وارد کنید", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Gson writes an empty list as "[]", so this rejects a scenario with no commands.
        if (commandsJson.trim().equals("[]")) {
            Toast.makeText(this, "لطفا دستورات سناریو را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return false;
        }

        // check delay
        int size = mAdapter.getData().size();
        ScenarioItem[] scenarioItems = new ScenarioItem[size];
        mAdapter.getData().toArray(scenarioItems);
        // The helper receives the commands in display order plus the data provider; only whether
        // it returns null is used here.
        Map<String, ArrayList<ScenarioItem>> groups = ScenarioFragment.checkNewScenarioProtocolForZeroDelay(
                scenarioItems, DataProvider.getInstance(getApplicationContext()));
        boolean existZeroDelayCommand = false;
        for (ScenarioItem item : scenarioItems) {
            if (item.getDelay() == 0) {
                existZeroDelayCommand = true;
                break;
            }
        }

        // A scenario is rejected only when both hold: the helper returned null and at least one
        // command has delay 0. For example, three commands with delays 500, 0 and 500 are rejected
        // if the helper returns null, but accepted if it returns any map.
        if (groups == null && existZeroDelayCommand) {
            Toast.makeText(this, "در این سناریو تاخیر صفر ثانیه، پشتیبانی نمی شود.", Toast.LENGTH_LONG).show();
            return false;
        }


        int numExec = pickerNumExec.getValue();
        // return results to caller
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SCENARIO_TITLE, title);
        intent.putExtra(EXTRA_SCENARIO_IMAGE, imagePrivateName);
        intent.putExtra(EXTRA_SCENARIO_COMMANDS, commandsJson);
        intent.putExtra(EXTRA_SCENARIO_NUM_EXEC, numExec);

        // check edit mode or add mode
        int pos = getIntent().getIntExtra(EXTRA_SCENARIO_POSITION, -1);
        if (pos != -1) {
            intent.putExtra(EXTRA_SCENARIO_POSITION, pos);
        }
        // Only the result is set here; closing the screen is left to onOptionsItemSelected, which
        // finishes only when this returns true.
        setResult(Activity.RESULT_OK, intent);

        return true;
    }

    /**
     * @param scenarioCommand scenario command
     * @param cls             class of scenario item command
     */
    private void addCommand(String scenarioCommand, Class<?> cls) {
        // Each branch parses the returned JSON into the class that matches the appliance to build
        // a display name, but stores the raw JSON string unchanged as the command, so the model
        // class is used only for the label.
        ScenarioItem item = null;
        Gson gson = new Gson();

        if (cls == Switches.class) {
            ScenarioCommandSwitch info = gson.fromJson(scenarioCommand, ScenarioCommandSwitch.class);
            // The label is the switch name and its status joined by an arrow.
            String itemName = info.getSwitchInfo().getSwitchName() + " --> " + info.getSwitchStatus();
            String itemKey = "CLASS_SWITCHES_KEY";
            // Every new command starts with a 500 delay, whatever the appliance type.
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == Thermostat.class) {
            ThermostatInfo info = gson.fromJson(scenarioCommand, ThermostatInfo.class);
            String itemName = info.getOutputName();
            String itemKey = "CLASS_THERMOSTAT_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == Dimmer.class) {
            DimmerInfo info = gson.fromJson(scenarioCommand, DimmerInfo.class);
            String itemName = info.getOutputName();
            String itemKey = "CLASS_DIMMER_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == Rgb.class) {
            SelectRgbActivity.RgbOutputBean info = gson.fromJson(scenarioCommand, SelectRgbActivity.RgbOutputBean.class);
            String itemName = info.getSelectedOutputName();
            String itemKey = "CLASS_RGB_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == Television.class) {
            // TV commands are not parsed; each one gets the fixed label "IR".
            String itemName = "IR";
            String itemKey = "CLASS_TELEVISION_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == CustomRemote.class) {
            IrButton info = gson.fromJson(scenarioCommand, IrButton.class);
            String itemName = info.getButtonName();
            String itemKey = "CLASS_CUSTOM_REMOTE_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == SwitchRemote.class) {
            IrButton info = gson.fromJson(scenarioCommand, IrButton.class);
            String itemName = info.getButtonName();
            String itemKey = "CLASS_SWITCH_REMOTE_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == FanCoil.class) {
            FanCoilInfo info = gson.fromJson(scenarioCommand, FanCoilInfo.class);
            String itemName = info.getOutputName();
            String itemKey = "CLASS_FAN_COIL_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == PowerPlant.class) {
            PowerPlantInfo info = gson.fromJson(scenarioCommand, PowerPlantInfo.class);
            String itemName = info.getOutputName();
            String itemKey = "CLASS_POWER_PLANT_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        } else if (cls == Humidity.class) {
            // Humidity results are parsed with the thermostat info class to get their output name.
            ThermostatInfo info = gson.fromJson(scenarioCommand, ThermostatInfo.class);
            String itemName = info.getOutputName();
            String itemKey = "CLASS_HUMIDITY_KEY";
            int delay = 500;
            item = new ScenarioItem(itemName, itemKey, scenarioCommand, delay);
        }

        // An unmatched class leaves item null and the list untouched.
        if (item == null)
            return;

        // Replace mode overwrites the item at the stored position; the flag is not cleared here,
        // so later results keep replacing that position until the add button resets it.
        if (mIsCommandEdit)
            mAdapter.updateCommand(item, mPosCommandEdit);
        else
            mAdapter.addCommand(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or empty results are ignored, so backing out of a selection leaves the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String scenarioCommand;

            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            // Each request code reads a different result key, named after the selection activity
            // it came from, and passes the matching appliance class so addCommand parses the JSON
            // correctly.
            if (requestCode == ADD_SWITCH_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND");
                addCommand(scenarioCommand, Switches.class);
            } else if (requestCode == ADD_THERMOSTAT_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectThermostatActivity.EXTRA_OUTPUT_INFO");
                addCommand(scenarioCommand, Thermostat.class);
            } else if (requestCode == ADD_DIMMER_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectDimmerActivity.EXTRA_OUTPUT_INFO");
                addCommand(scenarioCommand, Dimmer.class);
            } else if (requestCode == ADD_RGB_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectRgbActivity.EXTRA_OUTPUT_INFO");
                addCommand(scenarioCommand, Rgb.class);
            } else if (requestCode == ADD_TV_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectTvActivity.EXTRA_SCENARIO_COMMAND");
                addCommand(scenarioCommand, Television.class);
            } else if (requestCode == ADD_CUSTOM_REMOTE_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectCustomRemoteActivity.EXTRA_SCENARIO_COMMAND");
                addCommand(scenarioCommand, CustomRemote.class);
            } else if (requestCode == ADD_SWITCH_REMOTE_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectSwitchRemoteActivity.EXTRA_SCENARIO_COMMAND");
                addCommand(scenarioCommand, SwitchRemote.class);
            } else if (requestCode == ADD_FAN_COIL_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectFanCoilActivity.EXTRA_OUTPUT_INFO");
                addCommand(scenarioCommand, FanCoil.class);
            } else if (requestCode == ADD_POWER_PLANT_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectPowerPlantActivity.EXTRA_OUTPUT_INFO");
                addCommand(scenarioCommand, PowerPlant.class);
            } else if (requestCode == ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST) {
                scenarioCommand = extras.getString("ir.obrimex.radkituniversal.SelectHumidityControlActivity.EXTRA_OUTPUT_INFO");
                addCommand(scenarioCommand, Humidity.class);
            }
        }
    }

    /**
     * Create OK menu in action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the item_ok entry handled below.
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    /**
     * Save scenario and close activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The screen closes only when saveScenario accepts the input; on a failed check its toast
        // is shown and the user stays on the screen, but the item still counts as handled.
        if (id == R.id.item_ok) {
            if (saveScenario())
                finish();
            return true;
        }
        // Other items, including the up arrow, are left unhandled here; the up arrow ends in
        // onSupportNavigateUp.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // An explicit cancel result means the caller never sees a partly edited scenario, even if
        // an earlier call had set a result.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();

        return true;
    }

    // ----------------------------------------------------------------------------------------
    class ScenarioCommandEditorListener implements ScenarioCommandViewAdapter.ScenarioCommandManipulationListener {
        @Override
        public void onClick(ScenarioItem scenario, int pos) {
            // Records which item to replace; the chosen position is kept until a later selection
            // result arrives in addCommand, and survives recreation through the saved state.
            mIsCommandEdit = true;
            mPosCommandEdit = pos;
            selectApplianceDialog();
        }
    }
}
