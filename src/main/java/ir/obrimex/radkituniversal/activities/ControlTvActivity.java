/*
 * Runs the TV remote screen for one Television, picked by room and appliance index. Each tagged
 * ImageButton maps to an IrButton and is dimmed unless it holds a code learned on the board now
 * bound to the TV. A tap on a learned key sends its code and half-hides the key until a status
 * packet from that board reaches DataReceiver. A tap on an unlearned key, or an admin's long
 * press, opens the learning dialog, and saveLearningCode stores the code from the next status
 * packet under that key. The receiver is registered only while resumed, and only if onCreate found
 * a Television.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.ReceiverRegistrar;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.RemoteLearnDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote of a Television appliance, on the layout activity_select_tv. Each key's android:tag
 * is the id of its IrButton in the Television. A learned key sends its IR code through
 * ConnectionService; an unlearned one opens RemoteLearnDialog, and the code the board then
 * returns is stored under that key, as ControlCustomRemote does. The universal remote board is
 * chosen with the admin "add" menu (AddSwitchesActivity); until then the keys stay hidden.
 */
public class ControlTvActivity extends AppCompatActivity {
    /**
     * Extras read by onCreate; a missing key reads as index 0.
     */
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";

    private static final int ADD_OUTPUT_REQUEST = 1;

    private static final String TAG = "ControlTvActivity";

    private DataProvider mDataProvider;
    private Television mTelevision;
    private final List<ImageButton> mAllButtons = new ArrayList<>();
    private View mLayoutRoot;
    private View mLayoutNumbers;
    /**
     * Whether the number pad is shown; each tap on the toggle flips it.
     */
    private boolean isNumPadTop = false;
    /**
     * The key last tapped. It stays half transparent until a status reply restores it.
     */
    private ImageButton mClickedButton;
    private DataReceiver mDataReceiver;
    /**
     * The open learning dialog, which saveLearningCode reads to know which key a returned code
     * belongs to.
     */
    private RemoteLearnDialog mLearnDialog;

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
        setContentView(R.layout.activity_select_tv);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDataProvider = DataProvider.getInstance(this);

        Bundle b = getIntent().getExtras();
        if (b == null) {
            finish();
            return;
        }

        int roomIndex = b.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = b.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        Appliance a = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (actionBar != null) actionBar.setTitle(a.getName());

        // Finishing here leaves mTelevision and mDataReceiver null, which onResume and onPause
        // check before touching the receiver.
        if (!(a instanceof Television) || ((Television) a).getButtons() == null) {
            finish();
            return;
        }

        mTelevision = (Television) a;
        mDataReceiver = new DataReceiver();

        setupBackground();
        setupView();
    }

    private void setupBackground() {
        View back = findViewById(R.id.relative);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            back.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            back.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    private void setupView() {
        mLayoutRoot = findViewById(R.id.layout_root);
        mLayoutNumbers = findViewById(R.id.layout_ir_numbers);

        // Every IR key carries its button id as its tag; the number-pad toggle has none.
        collectTaggedButtons((ViewGroup) mLayoutRoot);
        for (ImageButton button : mAllButtons) {
            button.setOnClickListener(v -> onKeyClick((ImageButton) v));
            button.setOnLongClickListener(v -> {
                // Admins can learn a key again.
                if (!Settings.isAdminViewEnabled(this)) return false;
                // Without a board nothing can be learned, but the long press is still consumed.
                if (mTelevision.getDevice() == null) return true;
                setupLearningDialog((String) v.getTag());
                return true;
            });
        }

        final Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_fade_in);
        findViewById(R.id.btn_ir_nums).setOnClickListener(v -> {
            if (isNumPadTop) {
                // The fade-out starts before the view is hidden, so the animation is still drawn.
                // For the fade-in, the view is made visible first.
                mLayoutNumbers.startAnimation(fadeOut);
                mLayoutNumbers.setVisibility(View.INVISIBLE);
            } else {
                mLayoutNumbers.setVisibility(View.VISIBLE);
                mLayoutNumbers.startAnimation(fadeIn);
            }
            isNumPadTop = !isNumPadTop;
        });

        updateView();
    }

    private void collectTaggedButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton && child.getTag() instanceof String) {
                mAllButtons.add((ImageButton) child);
            } else if (child instanceof ViewGroup) {
                collectTaggedButtons((ViewGroup) child);
            }
        }
    }

    /**
     * Keys are hidden until a board is chosen; keys not learned on that board are dimmed.
     */
    void updateView() {
        // An alpha of 60 out of 255 dims a key. A key counts as learned only when it has a code
        // and its serial matches the bound board, so after the board changes every key reads
        // dimmed until it is learned again.
        mLayoutRoot.setVisibility(mTelevision.getDevice() == null ? View.INVISIBLE : View.VISIBLE);
        for (ImageButton button : mAllButtons) {
            IrButton ib = mTelevision.getButton((String) button.getTag());
            button.setImageAlpha(ib == null || ib.getButtonValue() == null || !ib.getDeviceSerial().equals(getDeviceSerial()) ? 60 : 255);
        }
    }

    private void onKeyClick(ImageButton view) {
        String buttonId = (String) view.getTag();
        IrButton ib = mTelevision.getButton(buttonId);
        // A key learned on another board is learned anew for the current one.
        if (ib == null || ib.getButtonValue() == null || !ib.getDeviceSerial().equals(getDeviceSerial())) {
            setupLearningDialog(buttonId);
            return;
        }
        ConnectionService connectionService = ConnectionService.getInstance();
        // With no running service, the tap only starts the service; the key has to be tapped again
        // once the service runs.
        if (connectionService == null) {
            startService(new Intent(this, ConnectionService.class));
            return;
        }
        mClickedButton = view;
        view.setAlpha(0.5f);
        // Sent to the serial the code was learned on, which the check above makes equal to the
        // bound board.
        connectionService.send(ib.getDeviceSerial(), CommandFactory.makeRemoteControl("xxxyyy", ib.getButtonValue()));
    }

    private String getDeviceSerial() {
        // Null when no board is bound; the learning dialog and the receiver's serial check both
        // depend on this.
        return mTelevision.getDevice() == null ? null : mTelevision.getDevice().getSerialNumber();
    }

    void setupLearningDialog(final String buttonId) {
        final String serial = getDeviceSerial();
        // With no board there is no dialog, since a learning command would have nowhere to go.
        if (serial == null) return;

        mLearnDialog = RemoteLearnDialog.newInstance(buttonId);
        mLearnDialog.setDialogListener(new RemoteLearnDialog.LearningRemoteDialogListener() {

            @Override
            public void onDialogNegativeClick(RemoteLearnDialog dialog) {
                // Only a dialog already in learning state has a pending command on the board to
                // cancel.
                if (dialog.isLearning() && ConnectionService.getInstance() != null) {
                    // cancel learning on the device
                    ConnectionService.getInstance().send(serial, CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_LEARN_CANCEL));
                }
            }

            @Override
            public void onDialogLearnClick(RemoteLearnDialog dialog) {
                if (ConnectionService.getInstance() == null) return;
                // start learning on the device
                ConnectionService.getInstance().send(serial, CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_TV_CUSTOM));
            }
        });
        mLearnDialog.show(getSupportFragmentManager(), TAG);
    }

    void saveLearningCode(byte[] code) {
        // A status packet that arrives while no dialog is learning is not a learned code and is
        // ignored here.
        if (mLearnDialog != null && mLearnDialog.isLearning()) {
            String id = mLearnDialog.getButtonId();
            IrButton ib = mTelevision.getButton(id);
            // A key learned on another board is learned anew for the current one.
            if (ib == null || !ib.getDeviceSerial().equals(getDeviceSerial())) {
                // The new IrButton carries the current board's serial, so the checks in updateView
                // and onKeyClick accept it.
                ib = new IrButton(id, id, getDeviceSerial());
                mTelevision.addIrButton(ib);
            }
            ib.setButtonValue(code);
            // Saved at once, so the learned code survives leaving the screen.
            mDataProvider.saveHome();

            // Clearing the learning state keeps a late second reply from overwriting the code just
            // saved.
            mLearnDialog.setLearning(false);
            mLearnDialog.dismiss();
            updateView();
        }
    }

    private void addOutput() {
        Intent i = new Intent(this, AddSwitchesActivity.class);
        i.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.UniversalRemote.toString());
        startActivityForResult(i, ADD_OUTPUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the current binding unchanged.
        if (resultCode != RESULT_OK || data == null) return;
        Bundle b = data.getExtras();
        if (b == null) return;

        if (requestCode == ADD_OUTPUT_REQUEST) {
            String deviceHandle = b.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
            // The returned serial must belong to a board already in the home; an unknown serial is
            // ignored.
            ObrimexDevice d = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (d == null) return;
            mTelevision.setDevice(d);
            mDataProvider.saveHome();
            updateView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is registered when onCreate closed the screen early. onPause skips unregistering
        // for the same reason, since unregistering a receiver that was never registered throws.
        if (mTelevision == null) return;

        IntentFilter df = new IntentFilter();
        df.addAction("ir.obrimex.mqtt.data");
        df.addAction("ir.obrimex.tcp.data");
        // On newer Android versions, registration passes RECEIVER_NOT_EXPORTED, the flag the
        // platform asks for to state whether other apps may send to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.registerReceiver(this, mDataReceiver, df, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDataReceiver, df);
        }

        if (ConnectionService.getInstance() == null) {
            startService(new Intent(this, ConnectionService.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTelevision == null) return;
        unregisterReceiver(mDataReceiver);
    }

    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            String serial = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            // Packets from any board other than the one bound to this TV are dropped.
            if (serial == null || !serial.equals(getDeviceSerial())) return;
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(serial);
            if (device == null) return;

            byte[] dataPacket = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (dataPacket == null) return;

            if (action.equals("ir.obrimex.mqtt.data")) {
                // MQTT packets carry two token bytes before the message type
                if (dataPacket.length > 2 && checkMqttToken(device, dataPacket) && dataPacket[2] == 1) {
                    handleStatusCode(dataPacket, 3);
                }
            } else if (action.equals("ir.obrimex.tcp.data")) {
                // TCP packets have no token bytes, so the type is the first byte and the status
                // body starts at index 1.
                if (dataPacket.length > 0 && dataPacket[0] == 1) {
                    handleStatusCode(dataPacket, 1);
                }
            }
            Log.i(TAG, "onReceive data: " + " action: " + action);
        }

        private boolean checkMqttToken(ObrimexDevice device, byte[] dataPacket) {
            String token = device.getInternetToken();
            // For a BUS board, the token of its bus master is compared instead; a master missing
            // from the home fails the check.
            if (device.getConnectionType() == ObrimexDeviceConnectionType.BUS) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                token = master == null ? null : master.getInternetToken();
            }
            // The fifth and sixth bytes of the token must equal the packet's first two bytes; a
            // token shorter than six characters never matches.
            if (token == null || token.length() < 6) return false;
            byte[] t = token.getBytes();
            return dataPacket[0] == t[4] && dataPacket[1] == t[5];
        }

        private void handleStatusCode(byte[] buffer, int offset) {
            // length byte, one skipped byte, then the learned code
            int len = offset < buffer.length ? (buffer[offset] & 0xFF) : 0;
            // Example: the TCP packet {1, 3, 0, a, b, c} with offset 1 gives len 3. This fits
            // because 3 <= 6-1-2, so a, b and c are copied. A zero or too-long length saves
            // nothing but still restores the tapped key.
            if (len > 0 && len <= buffer.length - offset - 2) {
                byte[] value = new byte[len];
                System.arraycopy(buffer, offset + 2, value, 0, len);
                saveLearningCode(value);
            }
            // Any status reply from the bound board ends the feedback for the last tapped key.
            if (mClickedButton != null) {
                mClickedButton.setAlpha(1.0f);
                mClickedButton = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The add item is inflated only in admin view, so only admins reach the board chooser from
        // this screen.
        if (Settings.isAdminViewEnabled(this)) {
            inflater.inflate(R.menu.add_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_add) {
            addOutput();
            return true;
        }
        // Returning false lets AppCompat pass the toolbar's Up press on to onSupportNavigateUp.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }
}
