/*
 * Lets the user pick one output of a stored dimmer and returns that output's info as JSON.
 * onCreate finds the Dimmer in DataProvider's home by the room and appliance indices from the
 * Intent. It works on a separate Gson-built copy of it, clearing output values and setting every
 * output's status to UNKNOWN, then lists the outputs vertically. Pressing OK asks the adapter for
 * the selected output. If there is one, its DimmerInfo goes into EXTRA_OUTPUT_INFO with RESULT_OK
 * and the activity finishes; otherwise a toast appears and the screen stays. The up arrow returns
 * RESULT_CANCELED.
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
import ir.obrimex.radkituniversal.adapters.SelectDimmerViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class SelectDimmerActivity extends AppCompatActivity {

    /**
     * These two index keys hold the same strings as SelectCustomRemoteActivity's keys, and a
     * missing extra is read as -1.
     */
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    /**
     * Key of the result extra; its value is the Gson JSON of the chosen output's DimmerInfo.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectDimmerActivity.EXTRA_OUTPUT_INFO";
    /**
     * Holds the copy made in onCreate, not the instance stored in DataProvider, so nothing changed
     * here is written back.
     */
    private Dimmer mAppliance;

    /**
     * saveResult reads the chosen output from this adapter when OK is pressed.
     */
    SelectDimmerViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the layout is inflated with the configured default
        // font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // The toolbar and list ids used below come from this shared layout.
        setContentView(R.layout.activity_switch_scenario);

        Toolbar toolbar = findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        int selectedRoomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int selectedApplianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        // Serializing the stored Dimmer and parsing the JSON back builds new objects. The resets
        // that follow therefore touch only this copy. The copy is made only when both indices are
        // 0 or more, and the calls below need it to exist.
        if (selectedRoomIndex > -1 && selectedApplianceIndex > -1)
            mAppliance = new Gson().fromJson(new Gson().toJson((Dimmer) dataProvider.getHome().getRoom(selectedRoomIndex).getAppliance(selectedApplianceIndex)), Dimmer.class);

        // Clears the outputs' values on this screen's copy of the Dimmer before display. The
        // object held by DataProvider is left untouched.
        mAppliance.resetAllOutputValues();

        setupRecyclerView();

        setupBackground();
    }

    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == ORIENTATION_LANDSCAPE)
            rootLayout.setBackgroundResource(R.drawable.back_10b_light_land);
        else
            rootLayout.setBackgroundResource(R.drawable.back_10b_light);
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each output is set to UNKNOWN before the adapter is built, so every row starts without a
        // known status.
        for (DimmerInfo info : mAppliance.getAllOutputs())
            info.setOutputStatus(DimmerInfo.OutputStatus.UNKNOWN);

        // The adapter lists the copy's outputs and keeps track of which one the user selects.
        mAdapter = new SelectDimmerViewAdapter(this, mAppliance.getAllOutputs());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns true only after setting RESULT_OK with data; false means nothing was chosen and the
     * activity should stay open.
     */
    private boolean saveResult() {
        SelectDimmerViewAdapter.DimmerOutputBean bean = mAdapter.getSelectedOutput();
        if (bean == null) {
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only the DimmerInfo inside the bean is serialized, so the caller must parse it back as a
        // DimmerInfo.
        String json = new Gson().toJson(bean.getDimmerOutputInfo());
        Intent data = new Intent();
        data.putExtra(EXTRA_OUTPUT_INFO, json);
        setResult(Activity.RESULT_OK, data);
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
        if (item.getItemId() == R.id.item_ok) {
            // The activity finishes only after a result has been set; without a selection the
            // toast shows and the screen stays open.
            if (saveResult())
                finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The result is set before leaving so the caller receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

}
