/*
 * Lets the user choose one output of a Thermostat appliance and returns that output as JSON under
 * EXTRA_OUTPUT_INFO. onCreate finds the thermostat through DataProvider from the Intent's room and
 * appliance indices and copies it with a Gson round trip. Resetting values and marking outputs
 * UNKNOWN therefore change only this copy. The screen reuses the switch-scenario layout with a
 * single-column list. The OK menu item runs saveResult and closes only when an output is selected,
 * and Up navigation cancels.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.SelectThermostatViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;

public class SelectThermostatActivity extends AppCompatActivity {

    /**
     * Key under which saveResult returns the selected output's JSON.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectThermostatActivity.EXTRA_OUTPUT_INFO";
    /**
     * These index keys share their strings with SelectSwitchActivity's extras.
     */
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";

    /**
     * Separate copy of the stored thermostat, built in onCreate; edits here do not reach
     * DataProvider's object.
     */
    private Thermostat mAppliance;
    SelectThermostatViewAdapter mAdapter;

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
        // This is the same layout as SelectSwitchActivity, so the toolbar and list ids below match
        // that screen, and so does the title string.
        setContentView(R.layout.activity_switch_scenario);



        Toolbar toolbar = (Toolbar) findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);
        int parentRoom = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceLocation = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        if(parentRoom > -1 && applianceLocation > -1) {
            // Serializing the stored thermostat and parsing it back as a Thermostat yields a
            // separate object graph to reset and display.
            mAppliance = new Gson().fromJson(new Gson().toJson((Thermostat) dataProvider.getHome().getRoom(parentRoom).getAppliance(applianceLocation)), Thermostat.class);
        }

        // Resets this screen's copy of the thermostat's outputs for scenario use before they are
        // listed; the loop in setupRecyclerView then sets each status to UNKNOWN.
        mAppliance.resetAllOutputValuesForScenario();

        // start list
        setupRecyclerView();

        setupBackground();

    }
    private void setupBackground(){
        View root = findViewById(R.id.root_layout);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            root.setBackgroundResource(R.drawable.back_10b_light_land);
        }
        else {root.setBackgroundResource(R.drawable.back_10b_light);}
    }
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Each output in the copy starts as UNKNOWN before the adapter shows it.
        for(ThermostatInfo info: mAppliance.getAllOutputs()){
            info.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
        }

        // The adapter receives the outputs list of the copy.
        mAdapter = new SelectThermostatViewAdapter(this, mAppliance.getAllOutputs());
        recyclerView.setAdapter(mAdapter);
    }

    private boolean saveResult(){
        // A null bean means no output is selected; a toast is shown and false is returned.
        SelectThermostatViewAdapter.ThermostatOutputBean outputBean = mAdapter.getSelectedOutput();
        if(outputBean== null){
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }

        Gson gson = new Gson();

        // Only the selected ThermostatInfo is serialized, not the whole thermostat.
        String jsonThermostat = gson.toJson(outputBean.getThermostatOutputInfo());
        Intent result = new Intent();
        result.putExtra(EXTRA_OUTPUT_INFO, jsonThermostat);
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
            // The screen closes only when saveResult stored a result; otherwise it stays open
            // after the toast.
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
