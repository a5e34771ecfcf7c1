/*
 * Lets the user pick one of the home's devices that fits the requested device and appliance type,
 * shows a switch or input selection panel for that device, and returns the chosen device serial
 * and switch numbers to the caller as an activity result. onCreate reads the intent extras,
 * filters the devices from DataProvider, fills the spinner and builds the panel fragments up
 * front. Each spinner selection in onItemSelected swaps a fragment into the frame and records it
 * as mCurrentPanel. The FAB calls saveSwitches, which reads that panel's selection, so the result
 * carries a switch list only after a panel has been chosen.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.DeviceSpinnerViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.fragments.Inputs12chFragment;
import ir.obrimex.radkituniversal.fragments.Inputs4chFragment;
import ir.obrimex.radkituniversal.fragments.Switches002chFragment;
import ir.obrimex.radkituniversal.fragments.Switches003chFragment;
import ir.obrimex.radkituniversal.fragments.Switches004chFragment;
import ir.obrimex.radkituniversal.fragments.Switches01chFragment;
import ir.obrimex.radkituniversal.fragments.Switches02chFragment;
import ir.obrimex.radkituniversal.fragments.Switches04chSwRemoteFragment;
import ir.obrimex.radkituniversal.fragments.Switches05chFragment;
import ir.obrimex.radkituniversal.fragments.Switches06chFragment;
import ir.obrimex.radkituniversal.fragments.Switches12chFragment;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own spinner listener, so device selections arrive in onItemSelected below.
 */
public class AddSwitchesActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Intent extra holding the appliance type string, compared below against keys such as
     * "CLASS_INPUTS_APPLIANCE_KEY" and "CLASS_SWITCH_SCENARIO_KEY"; it may be absent.
     */
    public static final String APPLIANCE_TYPE_KEY = "APPLIANCE_TYPE_KEY";
    /**
     * Intent extra holding the exact name of an ObrimexDeviceType constant, which onCreate parses
     * with valueOf.
     */
    public static final String DEVICE_TYPE_KEY = "DEVICE_TYPE_KEY";

    /**
     * Result extra keys: the selected device serial goes under this key on every save.
     */
    public static final String DEVICE_HANDLE_TO_SWITCHES = "ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES";
    /**
     * Carries a plain Integer list of switch numbers when not in scenario mode.
     */
    public static final String LIST_OF_SWITCHES_NUMBERS = "ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS";
    /**
     * Carries a Gson JSON string of the SwitchInfo list, used only in scenario mode.
     */
    public static final String LIST_OF_SWITCHES_NUMBERS_W_STATUS = "ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS_W_STATUS";

    /**
     * Serial of the device last chosen in the spinner; it stays null until a selection arrives and
     * is written to the result as is.
     */
    private String                  mSelectedDeviceSerial;
    private ObrimexDeviceType        mRequestedDeviceType;
    private String                  mRequestedApplianceType;
    /**
     * Filtered devices; the same list backs the spinner adapter, so spinner positions index
     * directly into it.
     */
    private List<ObrimexDevice>      mDevices;

    /**
     * Panel fragments are created once in onCreate and reused on every selection, so switching
     * devices back and forth shows the same instance.
     */
    private Switches01chFragment    mSwitches01;
    private Switches002chFragment   mSwitches002;
    private Switches003chFragment   mSwitches003;
    private Switches004chFragment   mSwitches004;
    private Switches02chFragment    mSwitches02;
    private Switches04chSwRemoteFragment    mSwitches04SR;
    private Switches05chFragment    mSwitches05;
    private Switches06chFragment    mSwitches06;
    private Switches12chFragment    mSwitches12;

    private Inputs4chFragment       mInputs4;
    private Inputs12chFragment      mInputs12;

    /**
     * Panel currently shown in the frame; null until a selection maps to a panel.
     */
    private ChooseSwitchPanel       mCurrentPanel;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Inflation comes after ViewPump.init so the layout's views pass through the font
        // interceptor.
        setContentView(R.layout.activity_switches_add);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.add_switches_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_device_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Get Extras
        Bundle bundle = getIntent().getExtras();
        // Without extras the screen keeps only its toolbar: no spinner adapter, no fragments and
        // no FAB listener are set up.
        if (bundle == null) return;
        // valueOf throws if the device type extra is missing or is not an exact ObrimexDeviceType
        // constant name.
        mRequestedDeviceType = ObrimexDeviceType.valueOf(bundle.getString(DEVICE_TYPE_KEY));
        // The appliance type may be null; every comparison below checks for null before calling
        // equals.
        mRequestedApplianceType = bundle.getString(APPLIANCE_TYPE_KEY);

        // Create all possible Device spinner items
        mDevices = new ArrayList<>();
        // Filtering rules: a RelayBox06Channel request accepts any relay box from 1 to 12
        // channels, including the 12-channel variants; Dimmer and RGB requests accept either of
        // those two types; any other request needs an exact type match.
        for (ObrimexDevice device : DataProvider.getInstance(this).getHome().getAllDevices()) {
            if (mRequestedDeviceType == ObrimexDeviceType.RelayBox06Channel) {
                if (device.getDeviceType() == ObrimexDeviceType.RelayBox06Channel       ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel       ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_Black ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_Black_2 ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_Black_3 ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_GSM   ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox01Channel       ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox02Channel       ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox03Channel       ||
                    device.getDeviceType() == ObrimexDeviceType.RelayBox04Channel )
                    mDevices.add(device);
            } else if ((mRequestedDeviceType == ObrimexDeviceType.Dimmer) || (mRequestedDeviceType == ObrimexDeviceType.RGB)) {
                if ((device.getDeviceType() == ObrimexDeviceType.RGB) || (device.getDeviceType() == ObrimexDeviceType.Dimmer))
                    mDevices.add(device);
            } else if (device.getDeviceType() == mRequestedDeviceType)
                mDevices.add(device);
        }

        // Inputs mode discards the list built above and keeps only the types that onItemSelected
        // maps to an input panel.
        if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_INPUTS_APPLIANCE_KEY"))) {
            mDevices.clear();
            for (ObrimexDevice device : DataProvider.getInstance(this).getHome().getAllDevices()) {
                if ( device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_Black_3 ||
                     device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_GSM     ||
                     device.getDeviceType() == ObrimexDeviceType.Dimmer         ||
                     device.getDeviceType() == ObrimexDeviceType.Thermostat     ||
                     device.getDeviceType() == ObrimexDeviceType.RGB
                )
                    mDevices.add(device);
            }
        }

        // With no matching device, setup stops here and the FAB gets no listener, so the user
        // cannot return a result from it.
        if (mDevices.size() < 1) return;

        // Set up device spinner
        final Spinner spinnerDevice = findViewById(R.id.spinner_select_device);
        // The spinner normally reports its initial selection of position 0, so the first device's
        // panel appears without a tap.
        spinnerDevice.setOnItemSelectedListener(this);
        spinnerDevice.setAdapter(new DeviceSpinnerViewAdapter(this, R.layout.list_item_device, mDevices));

        // The Switches01, 002, 003 and 004 instances made here are replaced just below, so only
        // the 02, 04SR and 05 panels come from this block, always in their no-argument form.
        mSwitches01 = new Switches01chFragment();
        mSwitches002 = new Switches002chFragment();
        mSwitches003 = new Switches003chFragment();
        mSwitches004 = new Switches004chFragment();
        mSwitches02 = new Switches02chFragment();
        mSwitches04SR = new Switches04chSwRemoteFragment();
        mSwitches05 = new Switches05chFragment();

        // Scenario mode passes true to the 01, 002, 003, 004, 06 and 12 panels, matching
        // saveSwitches, which then returns the with-status list instead of plain numbers.
        if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_SWITCH_SCENARIO_KEY"))) {
            mSwitches01 = new Switches01chFragment(true);
            mSwitches002 = new Switches002chFragment(true);
            mSwitches003 = new Switches003chFragment(true);
            mSwitches004 = new Switches004chFragment(true);
            mSwitches06 = new Switches06chFragment(true);
            mSwitches12 = new Switches12chFragment(true);
        } else {
            mSwitches01 = new Switches01chFragment();
            mSwitches002 = new Switches002chFragment();
            mSwitches003 = new Switches003chFragment();
            mSwitches004 = new Switches004chFragment();
            mSwitches06 = new Switches06chFragment();
            mSwitches12 = new Switches12chFragment();
        }
        // Input panels are created the same way in every mode.
        mInputs4 = new Inputs4chFragment();
        mInputs12 = new Inputs12chFragment();

        // Setup FAB to save the selected switches
        FloatingActionButton mFab = findViewById(R.id.add_fab);
        // saveSwitches always returns true, so every tap on the FAB ends the activity with
        // RESULT_OK.
        mFab.setOnClickListener((v) -> {
            if (saveSwitches())
                finish();
        });
        setupBackground();
    }/* End of onCreate */

    /**
     * Picks the landscape or portrait background from the orientation current when onCreate runs.
     */
    private void setupBackground() {
        View root = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            root.setBackgroundResource(R.drawable.back_10b_light_land);
        else
            root.setBackgroundResource(R.drawable.back_10b_light);
    }

    /**
     * The serial is written even when it is still null, and the switch list is added only when a
     * panel has been chosen. The cast requires the panel's getSelectedSwitches to return an
     * ArrayList, or a ClassCastException is thrown.
     */
    private boolean saveSwitches() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(DEVICE_HANDLE_TO_SWITCHES, mSelectedDeviceSerial);
        if (mCurrentPanel != null) {
            if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_SWITCH_SCENARIO_KEY")))
                resultIntent.putExtra(LIST_OF_SWITCHES_NUMBERS_W_STATUS, new Gson().toJson(mCurrentPanel.getSelectedSwitchesWithStatus()));
            else
                resultIntent.putIntegerArrayListExtra(LIST_OF_SWITCHES_NUMBERS, (ArrayList<Integer>) mCurrentPanel.getSelectedSwitches());
        }
        setResult(Activity.RESULT_OK, resultIntent);
        return true;
    }

    /**
     * replace removes whichever panel occupied frame_switches before adding the new one; commit
     * schedules the change instead of running it at once.
     */
    private void navigateFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_switches, fragment);
        transaction.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes mDevices because the adapter was built from that same list.
        ObrimexDevice device = mDevices.get(pos);
        mSelectedDeviceSerial = device.getSerialNumber();
        // Select panel, can handle both inputs & switches
        if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_INPUTS_APPLIANCE_KEY"))) {
            switch (device.getDeviceType()) {
                case RelayBox12Channel:
                case RelayBox12Channel_GSM:
                case RelayBox12Channel_Black_3:
                case RelayBox12Channel_Black_2:
                case RelayBox12Channel_Black:
                    navigateFragment(mInputs12);
                    mCurrentPanel = mInputs12;
                    return;
                case RGB:
                case Dimmer:
                case Thermostat:
                    navigateFragment(mInputs4);
                    mCurrentPanel = mInputs4;
                    return;
            }
        }
        // Select panel, handle Switches only
        switch (device.getDeviceType()) {
            // Panels match channel counts, for example a RelayBox03Channel device shows
            // mSwitches003 with three switches.
            case RelayBox01Channel:
                navigateFragment(mSwitches01);
                mCurrentPanel = mSwitches01;
                return;
            case RelayBox02Channel:
                navigateFragment(mSwitches002);
                mCurrentPanel = mSwitches002;
                return;
            case RelayBox03Channel:
                navigateFragment(mSwitches003);
                mCurrentPanel = mSwitches003;
                return;
            case RelayBox04Channel:
                navigateFragment(mSwitches004);
                mCurrentPanel = mSwitches004;
                return;
            // A 6-channel box shows the 06 panel, which was built in scenario form when the
            // appliance type is the scenario key.
            case RelayBox06Channel:
                navigateFragment(mSwitches06);
                mCurrentPanel = mSwitches06;
                return;
            // All five 12-channel variants share one 12-switch panel.
            case RelayBox12Channel:
            case RelayBox12Channel_GSM:
            case RelayBox12Channel_Black_3:
            case RelayBox12Channel_Black_2:
            case RelayBox12Channel_Black:
                navigateFragment(mSwitches12);
                mCurrentPanel = mSwitches12;
                return;
            // A thermostat's panel depends on the appliance: thermostat gives 05, fan coil gives
            // 02, and humidity and power plant both give 01. For example, CLASS_FAN_COIL_KEY shows
            // mSwitches02. No other appliance type changes the frame or mCurrentPanel here.
            case Thermostat:
                if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_THERMOSTAT_KEY"))) {
                    navigateFragment(mSwitches05);
                    mCurrentPanel = mSwitches05;
                }
                if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_FAN_COIL_KEY"))) {
                    navigateFragment(mSwitches02);
                    mCurrentPanel = mSwitches02;
                }
                if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_HUMIDITY_KEY"))) {
                    navigateFragment(mSwitches01);
                    mCurrentPanel = mSwitches01;
                }
                if ((mRequestedApplianceType != null) && (mRequestedApplianceType.equals("CLASS_POWER_PLANT_KEY"))) {
                    navigateFragment(mSwitches01);
                    mCurrentPanel = mSwitches01;
                }
                return;
            // The panel follows the requested device type, not the device's own type: an RGB
            // device listed for a Dimmer request shows the 06 panel, while any RGB request shows
            // the 02 panel.
            case RGB:
            case Dimmer:
                if (mRequestedDeviceType == ObrimexDeviceType.Dimmer) {
                    navigateFragment(mSwitches06);
                    mCurrentPanel = mSwitches06;
                } else {
                    navigateFragment(mSwitches02);
                    mCurrentPanel = mSwitches02;
                }
                return;
            // A UniversalRemote device reaches this case only through an exact-type request, and
            // it gets a panel only when the appliance is a switch remote.
            case UniversalRemote:
                if (mRequestedApplianceType != null && mRequestedApplianceType.equals("CLASS_SWITCH_REMOTE_KEY")) {
                    navigateFragment(mSwitches04SR);
                    mCurrentPanel = mSwitches04SR;
                }
                return;
        }
    }

    /**
     * Nothing changes here, so the previous panel and serial stay in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The cancel result is set before finishing, so the caller receives no serial or switch
        // list.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

    /**
     * Each panel fragment implements this interface. saveSwitches reads getSelectedSwitches in
     * normal mode and getSelectedSwitchesWithStatus in scenario mode.
     */
    public interface ChooseSwitchPanel {
        List<Integer> getSelectedSwitches();
        List<SwitchInfo> getSelectedSwitchesWithStatus();
    }
}
