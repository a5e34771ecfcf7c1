/*
 * Lets the user pick one output of a switch-type appliance and returns it to the caller as JSON.
 * onCreate reads room and appliance indices from the launching Intent and looks the appliance up
 * through the shared DataProvider. It copies the appliance's switch list with a Gson round trip,
 * and setupRecyclerView then sets every copied status to UNKNOWN. The adapter holds the user's
 * choice. The OK menu item calls saveResult, which stores a ScenarioCommandSwitch under
 * EXTRA_SCENARIO_COMMAND and closes the screen only when a switch is selected. Up navigation
 * returns RESULT_CANCELED.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.SelectSwitchViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;

import java.util.List;

public class SelectSwitchActivity extends AppCompatActivity {

    /**
     * Key under which saveResult returns the ScenarioCommandSwitch as a JSON string.
     */
    public static final String EXTRA_SCENARIO_COMMAND = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND";
    /**
     * The caller passes both indices as int extras; when an extra is absent, getIntExtra gives -1.
     */
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";

    /**
     * Copy of the appliance's switches, filled in onCreate; each status is set to UNKNOWN before
     * the list is shown.
     */
    private List<SwitchInfo> mApplianceSwitches;
    SelectSwitchViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors set up in onCreate apply the
        // default font to views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Installs the global ViewPump configuration before setContentView, so the layout inflated
        // next already uses the bundled default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_switch_scenario);



        Toolbar toolbar = (Toolbar) findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // get switches
        DataProvider dataProvider = DataProvider.getInstance(this);
        // Lookup happens only when both indices are zero or greater; -1 means the caller did not
        // supply them.
        int parentRoom = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceLocation = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        if(parentRoom > -1 && applianceLocation > -1) {
            Appliance appliance = dataProvider.getHome().getRoom(parentRoom).getAppliance(applianceLocation);
            // Only these two appliance types have switch lists here. Any other type closes the
            // screen, and the return keeps the list and background from being set up.
            switch (appliance.getApplianceType()){
                case "CLASS_SWITCHES_KEY":
                    // Serializing to JSON and parsing back into List<SwitchInfo> yields new
                    // objects, so later status changes touch only this screen's copy. The
                    // TypeToken supplies the generic list type that Gson needs.
                    this.mApplianceSwitches = new Gson().fromJson(new Gson().toJson(((Switches) appliance).getAllSwitches()), new TypeToken<List<SwitchInfo>>(){}.getType());
                    break;
                case "CLASS_INPUTS_APPLIANCE_KEY":
                    // Inputs appliances get the same copy, and their switches are also read as
                    // SwitchInfo.
                    this.mApplianceSwitches = new Gson().fromJson(new Gson().toJson(((Inputs) appliance).getAllSwitches()), new TypeToken<List<SwitchInfo>>(){}.getType());
                    break;
                default:finish();return;
            }

        }

        // start list
        setupRecyclerView();

        setupBackground();
    }

    private void setupBackground(){
        View root = findViewById(R.id.root_layout);
        // The background drawable is chosen from the current orientation, with a separate image
        // for landscape.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            root.setBackgroundResource(R.drawable.back_10b_light_land);
        }
        else {root.setBackgroundResource(R.drawable.back_10b_light);}
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);
        // Switches are laid out in two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Starting every copy at UNKNOWN means the status saveResult later reads does not come
        // from the status held by the stored appliance.
        for(SwitchInfo info: mApplianceSwitches){
            info.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        mAdapter = new SelectSwitchViewAdapter(this, mApplianceSwitches);
        recyclerView.setAdapter(mAdapter);
    }

    private boolean saveResult(){
        // A null bean means no switch is selected.
        SelectSwitchViewAdapter.SwitchBean switchBean = mAdapter.getSelectedSwitch();
        if(switchBean == null){
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The command holds the chosen switch and a flag that is true only for status ON; UNKNOWN
        // or any other status gives false.
        ScenarioCommandSwitch scs = new ScenarioCommandSwitch(switchBean.getSwitchInfo(),
                switchBean.getSwitchInfo().getSwitchStatus() == SwitchInfo.SwitchStatus.ON);
        Gson gson = new Gson();

        String jsonScs = gson.toJson(scs);
        Intent result = new Intent();
        result.putExtra(EXTRA_SCENARIO_COMMAND, jsonScs);
        setResult(RESULT_OK, result);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.item_ok) {
            // The screen closes only after a result was stored; with no selection it stays open
            // after the toast. The method returns true either way because the item was handled.
            if(saveResult())
                finish();
            return true;
        }

        return false;
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The result is set to cancelled before back-press handling closes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
