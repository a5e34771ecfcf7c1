/*
 * Shows the outputs of one humidity appliance in a list, lets the user pick one, and returns the
 * picked output's ThermostatInfo as JSON. onCreate finds the appliance from the room and appliance
 * indices in the launching intent and works on a Gson copy of it. It calls
 * resetAllOutputValuesForScenario on the copy and marks every output's status UNKNOWN before
 * handing the outputs to SelectHumidityControlViewAdapter. The OK item reads the selection back
 * from the adapter and closes the screen only when something is selected; the up arrow cancels.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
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
import ir.obrimex.radkituniversal.adapters.SelectHumidityControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;

public class SelectHumidityControlActivity extends AppCompatActivity {

    public static final String EXTRA_ROOM_INDEX =
            "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";

    public static final String EXTRA_APPLIANCE_INDEX =
            "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";

    /**
     * Result extra that holds the chosen output's ThermostatInfo as JSON.
     */
    public static final String EXTRA_OUTPUT_INFO =
            "ir.obrimex.radkituniversal.SelectHumidityControlActivity.EXTRA_OUTPUT_INFO";

    /**
     * Copy of the stored appliance, so the changes made in onCreate stay out of DataProvider's
     * data.
     */
    private Humidity mAppliance;


    /**
     * Holds the listed outputs and the current selection that saveResult reads.
     */
    SelectHumidityControlViewAdapter mAdapter;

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

        setContentView(R.layout.activity_switch_scenario);

        Toolbar toolbar = (Toolbar) findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);

        //setup support action bar
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        // mAppliance is set only when both extras are present, and the reset call below needs it,
        // so callers must pass both. The appliance found must be a Humidity for the cast to pass.
        if (roomIndex > -1 && applianceIndex > -1) {
            // Serializing and parsing back builds a new Humidity object, separate from the one
            // DataProvider holds.
            mAppliance = new Gson().fromJson(new Gson().toJson(
                    (Humidity) dataProvider.getHome()
                            .getRoom(roomIndex)
                            .getAppliance(applianceIndex)), Humidity.class);
        }

        mAppliance.resetAllOutputValuesForScenario();

        setupRecyclerView();
        setupBackground();
    }

    private void setupBackground() {

        View rootLayout = findViewById(R.id.root_layout);
        // Chooses the background drawable from the current screen orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    private void setupRecyclerView() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Every output's status is set to UNKNOWN before the adapter gets the list.
        for (ThermostatInfo item : mAppliance.getAllOutputs()) {
            item.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
        }

        mAdapter = new SelectHumidityControlViewAdapter(this, mAppliance.getAllOutputs());
        recyclerView.setAdapter(mAdapter);

    }


    private boolean saveResult() {

        SelectHumidityControlViewAdapter.ThermostatOutputBean selectedOutput =
                mAdapter.getSelectedOutput();
        // With no selection it shows a toast and returns false, so onOptionsItemSelected keeps the
        // screen open.
        if (selectedOutput == null) {
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }

        Gson gson = new Gson();
        // Only the chosen output's ThermostatInfo is returned, not the whole appliance.
        String json = gson.toJson(selectedOutput.getThermostatOutputInfo());

        Intent intent = new Intent();
        intent.putExtra(EXTRA_OUTPUT_INFO, json);
        setResult(Activity.RESULT_OK, intent);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only a successful saveResult finishes the screen, but the OK click counts as handled
        // either way.
        if (item.getItemId() == R.id.item_ok) {
            //save result
            if (saveResult()) {
                finish();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow reports a cancel with no result data.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
