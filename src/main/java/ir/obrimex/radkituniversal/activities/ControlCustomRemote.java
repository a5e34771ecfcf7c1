/*
 * Shows a user-defined infrared remote as a grid of buttons and lets the user send, learn, rename,
 * re-icon, add and remove buttons. onCreate finds the CustomRemote from the room and appliance
 * indexes in the launching intent. It builds the adapter over the remote's buttons and gives it a
 * ButtonManipulation listener, and each change is written back through DataProvider.saveHome.
 * Pressing a button with no stored value opens a learn dialog that sends a learn command to the
 * button's device. DataReceiver, registered from onResume to onPause, takes the learned code out
 * of incoming MQTT or TCP data packets, and saveLearningCode stores it in the button the dialog
 * was opened for. mPresentDeviceSerials holds the serials of devices the buttons use and is
 * refreshed after each add or remove, so only packets from those devices are handled.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.CustomRemoteControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.RemoteLearnDialog;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ControlCustomRemote extends AppCompatActivity {
    /**
     * Extras keys the caller must set. onCreate reads both with getInt, so a missing key gives
     * index 0 rather than an error.
     */
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";

    /**
     * Request codes that let onActivityResult tell an add-button result from an icon-pick result.
     */
    private static final int ADD_OUTPUT_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;

    private static final String TAG = "ControlTvActivity";

    private Context mContext;
    private DataProvider mDataProvider;
    private CustomRemoteControlViewAdapter mAdapter;
    private CustomRemote mCustomRemote;
    /**
     * Serials of the devices the remote's buttons point at. DataReceiver.getDevice drops packets
     * from any other device, and the set keeps one entry when several buttons share a device.
     */
    private Set<String> mPresentDeviceSerials;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, so the Calligraphy
        // font setup made in onCreate takes effect.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private LinearLayout layoutRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a ViewPump with a Calligraphy interceptor so inflated text uses the bundled
        // default font unless a view sets the fontPath attribute. It runs before setContentView so
        // the layout is inflated through it.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_custom_remote);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        mDataProvider = DataProvider.getInstance(this);

        Bundle b = getIntent().getExtras();
        // Without extras there is no room or appliance to show, so the activity finishes, and the
        // return stops the rest of setup.
        if (b == null) {
            finish();
            return ;
        }

        // Created once here so that the same instance is registered in onResume and unregistered
        // in onPause.
        mDataReceiver = new DataReceiver();

        int roomIndex = b.getInt(ROOM_INDEX_BUNDLE_KEY);

        int applianceIndex = b.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();

        // The appliance is looked up by its position in the room. The title is set before the type
        // check.
        Appliance a = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (actionBar != null) actionBar.setTitle(a.getName());

        // Only a custom remote has buttons this screen can show, so any other appliance type
        // closes the activity.
        if ( !(a instanceof CustomRemote)){
            finish();
            return;
        }

        mCustomRemote = (CustomRemote) a;

        // Must be filled before packets arrive, because the receiver filters devices by this set.
        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);

        // Landscape gets four columns and portrait gets two. The choice is made once per creation
        // of the activity.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(layoutManager);
        }

        mAdapter = new CustomRemoteControlViewAdapter(this, mCustomRemote.getAllButtons(), new ButtonManipulation());
        recyclerView.setAdapter(mAdapter);

        setupView();
        setupBackground();
    }

    /**
     * Picks the landscape or portrait background drawable to match the current orientation.
     */
    private void setupBackground() {

        int orientation = getResources().getConfiguration().orientation;

        View rootView = findViewById(R.id.root_layout);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setBackgroundResource(R.drawable.back_10a_light_land);

        }else{
            rootView.setBackgroundResource(R.drawable.back_10a_light);
        }
    }

    private void updatePresentDevicesList(){
        // Rebuilt from scratch so serials no button uses any more drop out. For example, buttons
        // on devices A, A and B give {A, B}, and once no button uses B the next call gives {A}.
        mPresentDeviceSerials.clear();
        for (IrButton s : mCustomRemote.getAllButtons()) {
            mPresentDeviceSerials.add(s.getDeviceSerial());
        }
    }

    private void setupView(){

        layoutRoot = findViewById(R.id.layout_root);

        updateView();

    }

    void updateView(){
    }

    /**
     * Asks for a new name for the button shown at adapter position pos.
     */
    private void renameSwitchDialog(final IrButton button, final int pos){

        final SimpleTextDialog textDialog = SimpleTextDialog.newInstance("",getString(R.string.dialog_title_switch_name));

        textDialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {

            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {

                String newSwitchName = dialog.getText().trim();
                // Blank or whitespace-only input leaves the name unchanged, and nothing is saved.
                if (newSwitchName.isEmpty()) return ;
                button.setButtonName(newSwitchName);
                mDataProvider.saveHome();
                // Only the renamed row is redrawn.
                mAdapter.notifyItemChanged(pos);

            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {
            }
        });

        if ( getFragmentManager() == null) return ;
        textDialog.show(getSupportFragmentManager(), TAG);

    }

    RemoteLearnDialog mLearnDialog;

    /**
     * The dialog is keyed by the button id and kept in mLearnDialog, so saveLearningCode can tell
     * which button an arriving code belongs to. Opening another learn dialog replaces this
     * reference.
     */
    void setupLearningDialog(final IrButton button){

        mLearnDialog = RemoteLearnDialog.newInstance(button.getButtonId());

        mLearnDialog.setDialogListener(new RemoteLearnDialog.LearningRemoteDialogListener() {

            @Override
            public void onDialogNegativeClick(RemoteLearnDialog dialog) {
                // The cancel command goes to the button's device only when the dialog reports it
                // is learning and the connection service is running.
                if ( dialog.isLearning() && ConnectionService.getInstance() != null){
                    // cancel learning on the device
                    ConnectionService.getInstance().send(button.getDeviceSerial(), CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_LEARN_CANCEL));

                }
            }

            @Override
            public void onDialogLearnClick(RemoteLearnDialog dialog) {
                // With no running service nothing is sent. onResume starts the service when no
                // instance exists.
                if (ConnectionService.getInstance() == null) return ;

                // start learning on the device
                ConnectionService.getInstance().send(button.getDeviceSerial(), CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_TV_CUSTOM));
            }
        });

        mLearnDialog.show(getSupportFragmentManager(), TAG);

    }

    /**
     * Called from DataReceiver with the code bytes taken from a packet. The code is stored only
     * while the learn dialog exists and reports learning, and anything arriving otherwise is
     * dropped. The target button is found by the dialog's button id, not by the device that sent
     * the packet.
     */
    void saveLearningCode(byte [] codeString){

        if ( mLearnDialog != null && mLearnDialog.isLearning()) {
            String id = mLearnDialog.getButtonId();

            IrButton ib = mCustomRemote.findById(id);

            ib.setButtonValue(codeString);

            mDataProvider.saveHome();

            // Clearing the flag before dismissing means later packets fail the isLearning check
            // and cannot overwrite the stored code.
            mLearnDialog.setLearning(false);

            mLearnDialog.dismiss();
        }



    }

    private void addOutput(){

        // Asks AddSwitchesActivity for a universal-remote device. The chosen device's serial comes
        // back in the result extras.
        Intent i = new Intent(this, AddSwitchesActivity.class);
        i.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.UniversalRemote.toString());
        startActivityForResult(i, ADD_OUTPUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without extras change nothing.
        if (resultCode != RESULT_OK || data == null ) return;

        Bundle b = data.getExtras();
        if ( b == null) return ;
        if ( requestCode == ADD_OUTPUT_REQUEST){

            String deviceHandle = b.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");

            ObrimexDevice d = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            // A serial that matches no device in the home is ignored, and no button is added.
            if ( d == null) return ;

            // The new button gets a random UUID id, the label "R" and the chosen device serial. It
            // has no value yet, so its first press opens the learn dialog.
            IrButton ib = new IrButton(UUID.randomUUID().toString(), "R", deviceHandle);
            mAdapter.addButton(ib);
            // Refreshing the set lets packets from the new button's device pass
            // DataReceiver.getDevice.
            updatePresentDevicesList();
            mDataProvider.saveHome();

        } else if (requestCode == PICK_ICON_REQUEST){

            // The position sent out in onPickIcon comes back here to find the button. A missing
            // key gives 0.
            int buttonPosition = b.getInt("SELECTED_ITEM_KEY");

            String selectedIconName = b.getString("SELECTED_ICON_NAME");

            mCustomRemote.getAllButtons().get(buttonPosition).setButtonIcon(selectedIconName);
            mAdapter.notifySwitch(mCustomRemote.getAllButtons().get(buttonPosition));
            mDataProvider.saveHome();

        }
    }

    private ImageView clickedSwitchBackground;

    class ButtonManipulation implements CustomRemoteControlViewAdapter.ButtonManipulationListener {


        @Override
        public void onClick(IrButton ib, ImageView backgroundView, int pos) {

            // Kept so that handleStatusCode can reset this button's indicator when a reply
            // arrives.
            clickedSwitchBackground = backgroundView;

            // A button with no learned value opens the learn dialog instead of sending anything.
            if (ib.getButtonValue()==null) {
                setupLearningDialog(ib);
            }else{
                if (ConnectionService.getInstance() == null) return ;
                ConnectionService.getInstance().send(ib.getDeviceSerial(), CommandFactory.makeRemoteControl("xxxyyy",ib.getButtonValue()));
                // Blue marks a sent command that is waiting for a reply, and handleStatusCode
                // turns it gray.
                clickedSwitchBackground.setImageResource(R.drawable.status_indicator_blue);
            }

        }

        @Override
        public void onPickIcon(IrButton s, int pos) {

            Intent i = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            i.putExtra("SELECTED_ITEM_KEY", pos);

            startActivityForResult(i, PICK_ICON_REQUEST);

        }

        @Override
        public void onEdit(IrButton s, int pos) {
            renameSwitchDialog(s, pos);
        }

        @Override
        public void onLearn(IrButton ib, int pos) {
            setupLearningDialog(ib);
        }

        @Override
        public void onRemove(IrButton sw, int pos) {
            // The steps run in this order (remove, refresh the serial set, save) so the filter set
            // and the stored home both follow the button list.
            mAdapter.removeButton(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }


    }

    private DataReceiver mDataReceiver;

    @Override
    public void onResume() {

        super.onResume();

        IntentFilter i = new IntentFilter();

        i.addAction("ir.obrimex.tcp.connected");
        i.addAction("ir.obrimex.tcp.connect.failed");
        i.addAction("ir.obrimex.tcp.disconnected");
        i.addAction("ir.obrimex.mqtt.connected");
        i.addAction("ir.obrimex.mqtt.device.connected");
        i.addAction("ir.obrimex.mqtt.connect.failed");
        i.addAction("ir.obrimex.mqtt.disconnected");

        IntentFilter df = new IntentFilter();
        df.addAction("ir.obrimex.mqtt.data");
        df.addAction("ir.obrimex.tcp.data");

        // From Android 13 a receiver registered at runtime must declare whether it is exported.
        // Older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDataReceiver, df, Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(mDataReceiver, df);
        }

        // Starts the connection service when no instance exists, so later sends have a service to
        // use.
        if ((ConnectionService.getInstance() == null)) {
            Intent svc = new Intent(this, ConnectionService.class);
            startService(svc);
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        // Matches the registration in onResume, so packets are handled only while the activity is
        // in the foreground.
        unregisterReceiver(mDataReceiver);

    }

    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A packet is dropped unless it has an action, a handle that resolves to a device one
            // of the buttons uses, and a data array.
            if (action == null) return;

            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));

            if (device == null) return;

            byte[] dataPacket = intent.getByteArrayExtra("DATA_BUNDLE_KEY");

            if (dataPacket == null) return;

            if (action.equals("ir.obrimex.mqtt.data")) {

                // MQTT packets carry two token bytes before the message type
                if (dataPacket.length > 2
                        && checkMqttToken(device, dataPacket, 0)
                        && dataPacket[2] == 1 ) {

                    handleStatusCode(device, dataPacket, 3);

                }

            } else if (action.equals("ir.obrimex.tcp.data")) {

                // TCP packets carry no token, so the message type 1 sits at byte 0 and the code
                // block starts at byte 1.
                if (dataPacket.length > 0 && dataPacket[0] == 1){

                    handleStatusCode(device, dataPacket, 1);
                }

            }

            Log.i(TAG, "onReceive data: " + " action: " + action );

        }

        /**
         * Resolves the handle to a device and returns it only if its serial is in
         * mPresentDeviceSerials.
         */
        private ObrimexDevice getDevice(String deviceHandle){
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);

            if (device == null) return null;

            for (String s : mPresentDeviceSerials) {
                if (s.equals(device.getSerialNumber())){
                    return device;
                }
            }
            return null;
        }

        /**
         * Collects the buttons bound to the given device. The callers only check whether this list
         * is empty.
         */
        private List<IrButton> getDeviceSwitches (ObrimexDevice device){
            List<IrButton> irButtons = new ArrayList<>();
            for (IrButton s : mCustomRemote.getAllButtons()) {
                if ( s.getDeviceSerial().equals(device.getSerialNumber())){
                    irButtons.add(s);
                }
            }

            return irButtons;
        }

        /**
         * Compares the first two packet bytes with bytes 4 and 5 of the device's internet token,
         * taken in the platform default charset. A bus-connected device is checked against its bus
         * master's token, and a missing master fails the check.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] dataPacket, int offsetFromMessageId){
            if ( getDeviceSwitches(device).size() == 0) return false;

            boolean result = false;

            byte [] token = device.getInternetToken().getBytes();

            if ( device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)){
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if (master == null) return false;
                token = master.getInternetToken().getBytes();
            }

            if ((dataPacket[0]==token[4]) && (dataPacket[1]==token[5])){
                result = true;
            }

            return result;

        }

        private void handleStatusCode(ObrimexDevice device, byte[] buffer, int statusCodeOffset){

            if ( getDeviceSwitches(device).size() == 0) return ;

            // length byte, one skipped byte, then the learned code
            int len = statusCodeOffset < buffer.length ? (buffer[statusCodeOffset] & 0xFF) : 0;
            // len is the unsigned byte at the offset, and it must fit after the length byte and
            // one skipped byte. For example, an offset of 1 in a 10-byte buffer allows len up to
            // 7, copied from index 3.
            if (len > 0 && len <= buffer.length - statusCodeOffset - 2) {
                byte[] value = new byte[len];
                System.arraycopy(buffer, statusCodeOffset + 1 + 1, value, 0, len);
                saveLearningCode(value);
            }

            // Any reply that reaches this point turns the last pressed button's indicator gray,
            // whether or not a code was stored.
            if (clickedSwitchBackground != null) {
                clickedSwitchBackground.setImageResource(R.drawable.status_indicator_gray);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The add item appears only when admin view is enabled, so buttons can be added only then.
        if ( Settings.isAdminViewEnabled(this)){
            inflater.inflate(R.menu.add_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){

            case R.id.item_add:
                addOutput();
                return true;

        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back button and returns to the screen that opened this one.
        super.onBackPressed();
        return true;
    }
}
