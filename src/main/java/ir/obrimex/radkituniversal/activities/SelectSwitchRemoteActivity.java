/*
 * Lists every IR pair of a SwitchRemote appliance and returns the one the user taps, as a JSON
 * IrButton, to the caller. onCreate resolves the appliance from the Intent's room and appliance
 * indices and gives each pair a weak reference back to its owning SwitchRemoteInfo. It then
 * flattens all pairs into mAllPairs for a single-column list. Taps arrive through
 * SwitchManipulation.onClick, which picks the off or on code, sets RESULT_OK and finishes. The OK
 * menu item only reminds the user to tap a key, and Up navigation cancels.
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
import android.widget.ImageView;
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
import ir.obrimex.radkituniversal.adapters.SelectSwitchRemoteViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.IrPair;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemoteInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectSwitchRemoteActivity extends AppCompatActivity {
    /**
     * Key under which onClick returns the chosen code as IrButton JSON.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectSwitchRemoteActivity.EXTRA_SCENARIO_COMMAND";
    /**
     * These index keys use the same strings as SelectSwitchActivity, so a caller can fill them the
     * same way for either screen.
     */
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";

    private SwitchRemote mAppliance;
    private List<SwitchRemoteInfo> mSwitches;
    /**
     * Holds every pair of every switch, in switch order. The adapter receives this same list
     * object, so updatePairs refills it in place rather than replacing it.
     */
    private List<IrPair> mAllPairs;

    private SelectSwitchRemoteViewAdapter mAdapter;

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
        setContentView(R.layout.activity_select_switch_remote);

        Toolbar toolbar = (Toolbar) findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // get switch Remote
        DataProvider dataProvider = DataProvider.getInstance(this);
        int parentRoom = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceLocation = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        if(parentRoom > -1 && applianceLocation > -1) {
            // The cast expects the appliance at these indices to be a SwitchRemote.
            mAppliance = (SwitchRemote) dataProvider.getHome().getRoom(parentRoom).getAppliance(applianceLocation);
        }

        // set parent switch remote inside irPairs
        mSwitches = mAppliance.getAllSwitches();
        // Each pair gets a weak reference to the SwitchRemoteInfo that owns it, so code that holds
        // only a pair can reach its switch without the pair keeping the switch alive.
        for(SwitchRemoteInfo info: mSwitches){
            for(IrPair pair : info.getIrPairs()){
                pair.setParent(new WeakReference<>(info));
            }
        }

        // get all pairs
        mAllPairs = new ArrayList<>();
        // For example, two switches with 2 and 3 pairs give 5 rows, with the first switch's pairs
        // listed first.
        updatePairs();

        // start list
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        // The SwitchManipulation instance receives the row callbacks from the adapter.
        mAdapter = new SelectSwitchRemoteViewAdapter(this, this.mAllPairs, new SwitchManipulation());
        recyclerView.setAdapter(mAdapter);

        setupBackground();
    }

    private void setupBackground(){
        View root = findViewById(R.id.root_layout);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            root.setBackgroundResource(R.drawable.back_10b_light_land);
        }
        else {root.setBackgroundResource(R.drawable.back_10b_light);}
    }

    /**
     * Clears the list first, so repeated calls do not duplicate pairs, then appends each switch's
     * pairs in order.
     */
    private void updatePairs(){
        mAllPairs.clear();
        for(SwitchRemoteInfo info : mSwitches){
            mAllPairs.addAll(info.getIrPairs());
        }
    }

    /**
     * The last tapped pair and button, set in onClick before the code is read.
     */
    private IrPair clickedPair;
    private int clickedPairButton;

    /**
     * Listener given to the adapter. Only onClick acts; edit and remove do nothing on this screen.
     * As an inner class it can set the activity's fields and call setResult and finish directly.
     */
    public class SwitchManipulation implements SelectSwitchRemoteViewAdapter.SwitchRemoteManipulationListener {

        @Override
        public void onClick(IrPair irPair, int button, ImageView switchPictureImageView, int pos) {
            clickedPair = irPair;
            clickedPairButton = button;

            // Button 0 selects the pair's off code; any other button value selects the on code.
            byte[] value = button == 0 ? clickedPair.getOffValue() : clickedPair.getOnValue();
            // A null code means that side of the pair has no value; the toast is shown and the
            // screen stays open.
            if(value == null){
                Toast.makeText(getApplicationContext(), "کلید تعریف نشده", Toast.LENGTH_SHORT).show();
            }
            else{

                // rebuild the ir command and send it to the caller
                IrButton btn = new IrButton("", clickedPair.getPairName(), clickedPair.getDeviceSerial());
                btn.setButtonValue(value);
                Gson gson = new Gson();

                String jsonSwitch = gson.toJson(btn);
                Intent result = new Intent();
                result.putExtra(EXTRA_OUTPUT_INFO, jsonSwitch);
                setResult(RESULT_OK, result);
                // Finishing right after setResult delivers the tapped code without the OK item.
                finish();

            }

        }

        @Override
        public void onEdit(IrPair irPair, int pos) {

        }

        @Override
        public void onRemove(IrPair irPair, int pos) {

        }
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
            // OK never produces a result here; a choice is made only by tapping a row.
            Toast.makeText(SelectSwitchRemoteActivity.this, "لطفا یکی از کلید\u200cها را انتخاب کنید", Toast.LENGTH_SHORT).show();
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
