/*
 * Shows and controls the outputs of one humidity appliance, chosen by room and appliance index
 * from the launching intent. onCreate loads that appliance from the DataProvider home, resets its
 * output values and binds its ThermostatInfo list to a RecyclerView adapter. mPresentDeviceSerials
 * mirrors the serials behind those outputs and is rebuilt after every add or remove, because both
 * status requests and incoming-data filtering depend on it. While the activity is resumed, two
 * broadcast receivers are registered: a status request goes to each present device, and MQTT or
 * TCP data frames from those devices are parsed into the matching output, after which the list is
 * redrawn. Adapter callbacks rename or remove an output or send a thermostat control frame, and
 * the admin-only add menu opens AddSwitchesActivity, whose result replaces the outputs.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.HumidityControlViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlHumidityActivity extends AppCompatActivity
{
    /**
     * Used both as the log tag and as the fragment tag of the rename dialog.
     */
    private static final String TAG = "ControlHumidityActivity";
    /**
     * Callers must supply both index extras; Bundle.getInt returns 0 for a missing key, so an
     * absent key silently selects index 0.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";


    /**
     * Request code that onActivityResult matches to recognise the AddSwitchesActivity result.
     */
    private static final int ADD_SWITCH_REQUEST = 1;


    private TextView mTxtLog;

    /**
     * One entry per distinct device serial among the shown outputs; being a set, a device with
     * several outputs is asked for status only once.
     */
    private Set<String> mPresentDeviceSerials  ;

    /**
     * The list obtained from Humidity.getAllOutputs, handed to the adapter and scanned by the
     * receivers.
     */
    private List<ThermostatInfo> mOutputs;
    private HumidityControlViewAdapter mAdapter;


    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    private Context mContext;
    private DataProvider mDataProvider;


    /**
     * Wrapping the base context with ViewPump lets the font interceptor configured in onCreate act
     * on every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sets the global ViewPump with a default font; it must run before setContentView so the
        // layout is inflated with that font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_switches);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);
        mTxtLog = findViewById(R.id.txt_log);

        // Without extras there are no indexes to resolve, so the screen closes at once.
        Bundle bundle = getIntent().getExtras();

        if(bundle == null)
        {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();

        // The title is set from the appliance before the type check, so it appears even if the
        // screen closes right after.
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);

        if(actionBar != null)
            actionBar.setTitle(appliance.getName());

        // Only Humidity appliances have thermostat-style outputs; any other type closes the
        // screen.
        if(!(appliance instanceof Humidity))
        {
            finish();
            return;
        }

        Humidity humidity = (Humidity) appliance;
        // Output values are reset before binding, so rows start from reset values until a device
        // status reply fills them.
        humidity.resetAllOutputValues();
        mOutputs = humidity.getAllOutputs();

        // Must run after mOutputs is assigned and before onResume, which uses the set to address
        // status requests.
        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        mAdapter = new HumidityControlViewAdapter(this, mOutputs, new ThermostatManipulation());
        recyclerView.setAdapter(mAdapter);

        setupBackground();
    }

    /**
     * Chooses the landscape or portrait background drawable from the orientation at creation time.
     */
    private void setupBackground()
    {
        View view = findViewById(R.id.root_layout);

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            view.setBackgroundResource(R.drawable.back_10a_light_land);
        else
            view.setBackgroundResource(R.drawable.back_10a_light);
    }


    /**
     * Rebuilds the set from scratch; for outputs on serials A, A and B the set becomes {A, B}.
     */
    private void updatePresentDevicesList()
    {
        mPresentDeviceSerials.clear();
        for(ThermostatInfo info : mOutputs)
            mPresentDeviceSerials.add(info.getDeviceSerial());
    }


    /**
     * Opens an empty name dialog; on confirm the trimmed text becomes the output name, the home is
     * saved and only row pos is redrawn.
     */
    private void renameSwitchDialog(final ThermostatInfo thermostatInfo, final int pos)
    {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_output_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener()
        {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog)
            {
                String result = dialog.getText().trim();

                // Because the text is trimmed first, a name made only of spaces is rejected and
                // the old name stays.
                if(result.isEmpty())
                    return;

                thermostatInfo.setOutputName(result);
                mDataProvider.saveHome();

                mAdapter.notifyItemChanged(pos);
            }
            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {  }
        });

        if(getFragmentManager() != null)
            dialog.show(getSupportFragmentManager(), TAG);
    }


    /**
     * Asks AddSwitchesActivity to pick outputs of thermostat-type devices for a humidity
     * appliance; the answer arrives in onActivityResult under ADD_SWITCH_REQUEST.
     */
    private void addOutput()
    {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", ObrimexDeviceType.Thermostat.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_HUMIDITY_KEY");

        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or one that returned no intent leaves the outputs unchanged.
        if(resultCode != Activity.RESULT_OK || data == null)
            return;

        Bundle bundle = data.getExtras();
        if(bundle == null)
            return;

        switch(requestCode)
        {
            case ADD_SWITCH_REQUEST:

                String newDeviceToSwitches = bundle.getString("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SWITCHES");
                List<Integer> switchList = bundle.getIntegerArrayList("ir.obrimex.radkituniversal.activities.LIST_OF_SWITCHES_NUMBERS");

                // Exactly one output number is accepted, in line with handleStatusCode, which only
                // updates a device owning exactly one output.
                if(switchList == null || switchList.size() != 1)
                    return;

                // Existing outputs are cleared first, so the new selection replaces the old one
                // rather than adding to it.
                mAdapter.clearOutputs();

                for(Integer switchNumber : switchList)
                {
                    // The default name is "T" followed by the number, e.g. output 3 becomes "T3";
                    // the returned device handle is stored as the device serial.
                    ThermostatInfo newOutputWrapper =
                            new ThermostatInfo(switchNumber, "T" + switchNumber, newDeviceToSwitches);

                    mAdapter.addOutput(newOutputWrapper);

                    // The serial set is rebuilt and the home saved, so the new device is accepted
                    // by DataReceiver and persists.
                    updatePresentDevicesList();
                    mDataProvider.saveHome();
                }

                break;
        }

    }

    private void makeToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    /**
     * Receivers are registered on every resume and unregistered in onPause, so broadcasts are
     * handled only while the screen is in the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter intentFilter0 = new IntentFilter();

        intentFilter0.addAction("ir.obrimex.tcp.connected");
        intentFilter0.addAction("ir.obrimex.tcp.connect.failed");
        intentFilter0.addAction("ir.obrimex.tcp.disconnected");
        intentFilter0.addAction("ir.obrimex.mqtt.connected");
        intentFilter0.addAction("ir.obrimex.mqtt.device.connected");
        intentFilter0.addAction("ir.obrimex.mqtt.connect.failed");
        intentFilter0.addAction("ir.obrimex.mqtt.disconnected");

        // From API 33 registerReceiver needs an explicit export flag; the status receiver is
        // registered exported, the data receiver not exported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mConnectionStatusReceiver, intentFilter0, RECEIVER_EXPORTED);
        else
            registerReceiver(mConnectionStatusReceiver, intentFilter0);

        IntentFilter intentFilter1 = new IntentFilter();

        intentFilter1.addAction("ir.obrimex.mqtt.data");
        intentFilter1.addAction("ir.obrimex.tcp.data");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mDataReceiver, intentFilter1, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mDataReceiver, intentFilter1);

        // With no outputs there is no device to query, so no service start or status request
        // happens.
        if(mOutputs.size() == 0)
            return;

        ConnectionService connectionService = ConnectionService.getInstance();

        // If the connection service is not running it is started instead, and no status request is
        // sent on this resume.
        if(connectionService == null)
        {
            Intent intent = new Intent(this, ConnectionService.class);
            startService(intent);
        }
        else
        {
            // One current-status request per distinct serial; replies come back through
            // DataReceiver.
            for(String deviceHandle : mPresentDeviceSerials)
            {
                connectionService.send(deviceHandle, CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS));
            }
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Each unregister pairs with exactly one registration in onResume.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The add item is inflated only in admin view; returning true still shows the menu, which
        // is empty otherwise.
        if(Settings.isAdminViewEnabled(this))
            inflater.inflate(R.menu.add_menu, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Only the add item is handled here; other ids return false and fall to default handling.
        switch(id)
        {
            case R.id.item_add:
                addOutput();

                return true;
        }

        return false;
    }


    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        super.onBackPressed();
        return true;
    }

    /**
     * Receives the adapter's row callbacks; taps do nothing, and each of the three setting changes
     * sends one full control frame.
     */
    public class ThermostatManipulation implements HumidityControlViewAdapter.ThermostatManipulationListener
    {
        @Override
        public void onClick(ThermostatInfo thermostatInfo, int pos)
        {

        }

        @Override
        public void onEdit(ThermostatInfo thermostatInfo, int pos)
        {
            renameSwitchDialog(thermostatInfo, pos);
        }

        /**
         * Removes the row, then rebuilds the serial set so broadcasts from a device with no
         * remaining output are ignored, and saves the home.
         */
        @Override
        public void onRemove(ThermostatInfo thermostatInfo, int pos)
        {
            mAdapter.removeOutput(pos);

            updatePresentDevicesList();
            mDataProvider.saveHome();
        }

        /**
         * Mode, set temperature and differential changes all send the same frame, carrying the
         * current values of all three fields.
         */
        @Override
        public void onChangeMode(ThermostatInfo thermostatInfo, int pos)
        {
            sendThermostatCommand(thermostatInfo, pos);
        }

        @Override
        public void onChangeSettTemp(ThermostatInfo thermostatInfo, int pos)
        {
            sendThermostatCommand(thermostatInfo, pos);
        }

        @Override
        public void onChangeDiffTemp(ThermostatInfo thermostatInfo, int pos)
        {
            sendThermostatCommand(thermostatInfo, pos);
        }


        /**
         * Builds a thermostat control frame from the output's mode, set temperature and
         * differential and sends it to its device; with no running service the change is dropped
         * without marking the row.
         */
        private void sendThermostatCommand(ThermostatInfo thermostatInfo, int pos)
        {
            ConnectionService connectionService = ConnectionService.getInstance();

            if(connectionService == null)
                return;

            byte[] data = CommandFactory.makeThermostatControl("xxxyyy", (byte) 0x08, thermostatInfo.getOutputMode(),
                    thermostatInfo.getSettTemp(), thermostatInfo.getDiffTemp());

            connectionService.send(thermostatInfo.getDeviceSerial(), data);

            // The row shows PENDING until handleStatusCode overwrites the status from the device's
            // next status reply.
            thermostatInfo.setOutputStatus(ThermostatInfo.OutputStatus.PENDING);
            mAdapter.notifyItemChanged(pos);
        }
    }


    public class ConnectionStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Accepts only frames from devices in the present set; MQTT frames carry a two-byte token
     * check and the status flag at byte 2, TCP frames have the flag at byte 0, so the status
     * payload starts at offset 3 or 1.
     */
    public class DataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if(action == null)
                return;

            // Frames whose serial is unknown to the home or not among this screen's devices are
            // dropped by getDevice.
            String serial = intent.getStringExtra("HANDLE_BUNDLE_KEY");

            ObrimexDevice device = getDevice(serial);
            if(device == null)
                return;

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if(data == null)
                return;

            if(action.equals("ir.obrimex.mqtt.data"))
            {
                if(data.length > 2 && checkMqttToken(device, data, 0))
                {
                    byte statusFlag = data[2];

                    // Only status flags 0x01 and 0x03 carry a status payload here; any other flag
                    // is ignored.
                    if(statusFlag == 0x01 || statusFlag == 0x03)
                        handleStatusCode(device, data, 3);
                }
            }
            else if(action.equals("ir.obrimex.tcp.data"))
            {
                // An empty TCP frame has no flag byte to read.
                if(data.length == 0)
                    return;

                byte statusFlag = data[0];

                if(statusFlag == 0x01 || statusFlag == 0x03)
                    handleStatusCode(device, data,  1);
            }

            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Returns the home's device for the serial only if it also appears in
         * mPresentDeviceSerials, otherwise null.
         */
        private ObrimexDevice getDevice(String serial)
        {
            ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(serial);

            if(device == null)
                return null;

            for(String deviceSerial : mPresentDeviceSerials)
            {
                if(deviceSerial.equals(device.getSerialNumber()))
                    return device;
            }

            return null;
        }

        /**
         * Collects, in list order, the outputs whose device serial equals the given device's
         * serial.
         */
        private List<ThermostatInfo> getDeviceOutputs(ObrimexDevice device)
        {
            List<ThermostatInfo> outputs = new ArrayList<>();

            for(ThermostatInfo info : mOutputs)
            {
                if(info.getDeviceSerial().equals(device.getSerialNumber()))
                    outputs.add(info);
            }

            return outputs;
        }


        /**
         * Accepts the frame only if its two bytes at pos equal bytes 4 and 5 of the device's
         * internet token, e.g. a token "abcdef" needs data[pos] == 'e' and data[pos + 1] == 'f'; a
         * device with no outputs on this screen fails.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] data, int pos)
        {
            List<ThermostatInfo> outputs = getDeviceOutputs(device);

            if(outputs.size() == 0)
                return false;

            byte[] mqttToken = device.getInternetToken().getBytes();

            // bus devices use the token of their bus master
            if(device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                if(master == null)
                    return false;
                mqttToken = master.getInternetToken().getBytes();
            }

            // Guards both reads: the frame must hold two bytes from pos and the token at least six
            // bytes.
            if(data.length < pos + 2 || mqttToken.length < 6)
                return false;

            if(data[pos] != mqttToken[4] || data[pos + 1] != mqttToken[5])
                return false;

            return true;
        }

        private ThermostatInfo findOutputByNumber(int outputNumber, List<ThermostatInfo> outputsToSearch)
        {
            for (ThermostatInfo info : outputsToSearch)
                if (info.getOutputNo() == outputNumber)
                    return info;

            return null;
        }


        /**
         * Applies a status payload starting at offset to the device's only output; offsets below
         * are relative to that start.
         */
        private void handleStatusCode(ObrimexDevice device, byte[] data, int offset)
        {
            List<ThermostatInfo> outputs = getDeviceOutputs(device);

            if(outputs.size() != 1)
                return;

            // Byte offset + 14 must exist, so a TCP frame (offset 1) needs at least 16 bytes and
            // an MQTT frame (offset 3) at least 18.
            if(data.length <= offset + 14)
                return;

            byte statusCode = data[offset + 1];

            // Status codes outside 2 to 5 show a warning toast and leave the output untouched.
            if(statusCode < 0x02 || statusCode > 0x05)
            {
                makeToast("تنظیمات مد کاری دستگاه بررسی شود");
                return;
            }

            // Masking reads the temperature as unsigned, so byte 0xE6 gives 230 rather than -26;
            // the set and differential temperatures stay signed bytes.
            int currentTemp = data[offset + 10] & 0xff;
            byte outputStatusCode = data[offset + 11];
            byte outputModeCode = data[offset + 12];
            byte settTemp = data[offset + 13];
            byte diffTemp = data[offset + 14];

            // Status code 1 means ON; any other value is treated as OFF.
            ThermostatInfo.OutputStatus outputStatus = ThermostatInfo.OutputStatus.OFF;

            if(outputStatusCode == 1)
                outputStatus = ThermostatInfo.OutputStatus.ON;

            // Mode code 1 maps to Cooler, 2 to Off, 3 to On, and 0 or any other value to Heater.
            ThermostatInfo.OutputMode outputMode = ThermostatInfo.OutputMode.Heater;

            if(outputModeCode == 1)
                outputMode = ThermostatInfo.OutputMode.Cooler;

            if(outputModeCode == 2)
                outputMode = ThermostatInfo.OutputMode.Off;

            if(outputModeCode == 3)
                outputMode = ThermostatInfo.OutputMode.On;


            ThermostatInfo info = outputs.get(0);
            if(info != null)
            {
                info.setCurrentTemp(currentTemp);
                info.setOutputStatus(outputStatus);
                info.setOutputMode(outputMode);
                info.setSettTemp(settTemp);
                info.setDiffTemp(diffTemp);
            }

            // The whole list is redrawn, since the updated row's position is not tracked here.
            mAdapter.notifyDataSetChanged();
        }
    }
}
