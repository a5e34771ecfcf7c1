/*
 * Lets the user pick one button of a stored custom IR remote and hands it back to the calling
 * screen as JSON. onCreate reads a room index and an appliance index from the launching Intent and
 * looks up the CustomRemote through DataProvider's home. It then shows that remote's buttons in a
 * two-column grid whose taps go to a ButtonManipulation listener. Tapping a defined button
 * serializes it with Gson under EXTRA_OUTPUT_INFO, sets RESULT_OK and finishes. The up arrow
 * returns RESULT_CANCELED, and the OK menu item only prompts the user to tap a button.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.SelectCustomRemoteViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.IrButton;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class SelectCustomRemoteActivity extends AppCompatActivity {

    /**
     * Both index keys hold the same strings as the ones in SelectDimmerActivity, so a caller may
     * use either class's constants. onCreate reads a missing key as -1.
     */
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    /**
     * Key of the result extra; its value is the Gson JSON of the tapped IrButton.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectCustomRemoteActivity.EXTRA_SCENARIO_COMMAND";

    private CustomRemote mAppliance;
    private SelectCustomRemoteViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes this activity's view inflation through ViewPump so the Calligraphy interceptor
        // set up in onCreate can apply fonts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the inflated layout already gets the default asset
        // font; views can override it with the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_select_custom_remote);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        int selectedRoomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int selectedApplianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        // The appliance is looked up only when both indices are 0 or more. The grid setup below
        // reads mAppliance unconditionally, so callers must supply both indices. The cast also
        // requires the appliance at that position to be a CustomRemote.
        if (selectedRoomIndex > -1 && selectedApplianceIndex > -1)
            mAppliance = (CustomRemote) dataProvider.getHome().getRoom(selectedRoomIndex).getAppliance(selectedApplianceIndex);

        RecyclerView rv_switch_control = findViewById(R.id.recycler_view_switches);
        rv_switch_control.setHasFixedSize(true);

        // GridLayoutManager extends LinearLayoutManager, so it fits this variable type while
        // laying items out in 2 columns.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rv_switch_control.setLayoutManager(layoutManager);

        // The adapter gets the remote's button list and the listener that turns a tap into the
        // activity result.
        mAdapter = new SelectCustomRemoteViewAdapter(this, mAppliance.getAllButtons(), new ButtonManipulation());
        rv_switch_control.setAdapter(mAdapter);

        setupBackground();
    }

    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        Configuration configuration = getResources().getConfiguration();
        // The background is chosen from the orientation once, when setupBackground runs from
        // onCreate.
        if (configuration.orientation == ORIENTATION_LANDSCAPE)
            rootLayout.setBackgroundResource(R.drawable.back_10b_light_land);
        else rootLayout.setBackgroundResource(R.drawable.back_10b_light);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // OK does not return a result here; a selection happens only by tapping a button.
        // Returning true marks the item handled, and any other item returns false.
        if (item.getItemId() == R.id.item_ok) {
            Toast.makeText(this, "لطفا یکی از کلید\u200cها را انتخاب کنید", Toast.LENGTH_SHORT).show();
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

    /**
     * Declared as an inner class so its callbacks can call the activity's setResult and finish.
     */
    class ButtonManipulation implements SelectCustomRemoteViewAdapter.ButtonManipulationListener {
        @Override
        public void onRemove(IrButton button, int pos) {
        }

        @Override
        public void onEdit(IrButton button, int pos) {
        }

        @Override
        public void onClick(IrButton button, ImageView switchBackground, int pos) {
            // A button with no value is rejected with a short toast, and the screen stays open.
            if (button.getButtonValue() == null) {
                Toast.makeText(getApplicationContext(), "کلید تعریف نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            // The whole IrButton is serialized, so the caller must parse EXTRA_OUTPUT_INFO back
            // into an IrButton with Gson.
            String jsonButton = new Gson().toJson(button);
            Intent data = new Intent();
            data.putExtra(EXTRA_OUTPUT_INFO, jsonButton);
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        @Override
        public void onLearn(IrButton button, int pos) {
        }
    }
}
