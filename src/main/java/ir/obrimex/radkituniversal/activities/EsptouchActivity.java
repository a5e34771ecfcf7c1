/*
 * Finds boards by UDP discovery, keeps each one both in the saved home and in this screen's list,
 * then sends the Wi-Fi credentials to the listed boards. Discovery runs on its own thread and
 * hands each answer to the main thread through onDeviceFound. That method merges the board into
 * the home, saves, refreshes the list text and starts or restarts ConnectionService. askWifi needs
 * at least one found board. While the screen is resumed, DataReceiver listens for the boards'
 * replies to that command and stores any local IP they report.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import ir.obrimex.radkituniversal.dialogs.NetworkSsidPassDialog;
import ir.obrimex.radkituniversal.io.BroadcastDiscoveryClient;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a new board. With the phone on the board's own access point (the board at 192.168.4.1),
 * "search" runs the UDP discovery as DevicesFragment does and saves each board that answers;
 * "send Wi-Fi" then sends the home network's SSID and password (command 12) to the boards found
 * here, through ConnectionService. A GSM board is added in SimCardActivity instead. Started by
 * MainActivity on a first run and by DevicesFragment's add.
 */
public class EsptouchActivity extends AppCompatActivity {

    private DataProvider mDataProvider;
    private BroadcastDiscoveryClient mDiscoveryClient;
    /**
     * Boards found since this screen opened, one entry per serial; the Wi-Fi command and the
     * receiver act only on these.
     */
    private final List<ObrimexDevice> mFoundDevices = new ArrayList<>();
    private DataReceiver mDataReceiver;
    private TextView mTextFound;
    private ProgressBar mProgress;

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
        setContentView(R.layout.activity_esptouch);

        Toolbar toolbar = findViewById(R.id.esptouch_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.esptouch_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDataProvider = DataProvider.getInstance(this);
        mDataReceiver = new DataReceiver();

        mTextFound = findViewById(R.id.text_found_devices);
        mProgress = findViewById(R.id.progress_search);

        Button buttonSearch = findViewById(R.id.button_search);
        buttonSearch.setOnClickListener(v -> startDiscovery());

        Button buttonSendWifi = findViewById(R.id.button_send_wifi);
        buttonSendWifi.setOnClickListener(v -> askWifi());

        Button buttonGsm = findViewById(R.id.button_gsm);
        buttonGsm.setOnClickListener(v -> startActivity(new Intent(this, SimCardActivity.class)));

        View rootView = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            rootView.setBackgroundResource(R.drawable.back_10b_light);
        }
        updateFoundText();
    }

    /**
     * Runs one discovery (broadcast probes, then the /24 sweep) on its own thread; each board
     * that answers is added to the home or updated, then the connections are restarted.
     */
    private void startDiscovery() {
        // A new search first stops the previous client, so the old search is ended before another
        // begins.
        if (mDiscoveryClient != null) mDiscoveryClient.stop();
        try {
            Inet4Address broadcastAddress = (Inet4Address) Inet4Address.getByName("255.255.255.255");
            final BroadcastDiscoveryClient client = new BroadcastDiscoveryClient(broadcastAddress, "rad");
            // The listener fires on the discovery thread. onDeviceFound touches views and the
            // list, so it is moved to the main thread.
            client.setOnDeviceDiscoveredListener(advertisement ->
                    runOnUiThread(() -> onDeviceFound(advertisement.getDevice())));
            mDiscoveryClient = client;
            mProgress.setVisibility(View.VISIBLE);
            // client.run blocks until discovery ends, so it gets its own thread; the spinner is
            // hidden when it returns.
            new Thread(() -> {
                client.run();
                runOnUiThread(() -> mProgress.setVisibility(View.GONE));
            }).start();
        } catch (UnknownHostException e) {
            // A literal IPv4 address is parsed rather than looked up, so this catch is not
            // expected to run.
            e.printStackTrace();
        }
    }

    private void onDeviceFound(ObrimexDevice incoming) {
        // Answers can still arrive after the user has left the screen; they are then dropped
        // without being saved.
        if (isFinishing()) return;
        ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(incoming.getSerialNumber());
        if (device == null) {
            // A new serial is added to the home as the received object itself, and the list below
            // holds that same object.
            device = incoming;
            mDataProvider.getHome().addDevice(device);
        } else {
            // A known serial keeps its stored object, so whatever else the home holds for it
            // stays. Only the connection fields, tokens and firmware version are taken from the
            // answer.
            device.setServerAddress(incoming.getServerAddress());
            device.setPortNumber(incoming.getPortNumber());
            device.setUser(incoming.getUser());
            device.setPass(incoming.getPass());
            device.setFirmwareVersion(incoming.getFirmwareVersion());
            device.setLocalToken(incoming.getLocalToken());
            device.setInternetToken(incoming.getInternetToken());
            device.setLocalIP(incoming.getLocalIP());
            device.setLocalPort(incoming.getLocalPort());
        }
        mDataProvider.saveHome();

        // The list holds the stored object and is checked by serial. A board that answers twice,
        // for example to a broadcast probe and again to the sweep, is listed once.
        boolean known = false;
        for (ObrimexDevice d : mFoundDevices) {
            if (d.getSerialNumber().equals(device.getSerialNumber())) known = true;
        }
        if (!known) mFoundDevices.add(device);
        updateFoundText();

        // This runs after every answer, not once per search.
        if (ConnectionService.getInstance() == null) {
            startService(new Intent(this, ConnectionService.class));
        } else {
            ConnectionService.getInstance().restartService();
        }
    }

    private void updateFoundText() {
        if (mFoundDevices.isEmpty()) {
            mTextFound.setText(R.string.esptouch_none_found);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ObrimexDevice d : mFoundDevices) {
            // One line per board: the serial, two spaces, then its local IP when known.
            if (sb.length() > 0) sb.append('\n');
            sb.append(d.getSerialNumber());
            if (d.getLocalIP() != null) sb.append("  ").append(d.getLocalIP().getHostAddress());
        }
        mTextFound.setText(sb.toString());
    }

    private void askWifi() {
        if (mFoundDevices.isEmpty()) {
            Toast.makeText(this, R.string.esptouch_search_first, Toast.LENGTH_LONG).show();
            return;
        }
        NetworkSsidPassDialog dialog = NetworkSsidPassDialog.newInstance();
        dialog.setDialogListener(new NetworkSsidPassDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(NetworkSsidPassDialog dialog) {
                ConnectionService connectionService = ConnectionService.getInstance();
                // If the service was not running, it is only started; the credentials are not sent
                // until the user confirms again.
                if (connectionService == null) {
                    startService(new Intent(EsptouchActivity.this, ConnectionService.class));
                    Toast.makeText(EsptouchActivity.this, R.string.esptouch_try_again, Toast.LENGTH_LONG).show();
                    return;
                }
                // The boards found on this screen are the ones on whose access point the phone is.
                for (ObrimexDevice device : mFoundDevices) {
                    // Boards of BUS connection type are skipped; the command goes only to the
                    // other listed boards.
                    if (device.getConnectionType() == ObrimexDeviceConnectionType.BUS) continue;
                    connectionService.send(device,
                            CommandFactory.makeNetworkConnect("xxxyyy", dialog.getSSID(), dialog.getPass()));
                }
            }

            @Override
            public void onDialogNegativeClick(NetworkSsidPassDialog dialog) {
            }
        });
        dialog.show(getSupportFragmentManager(), "NetworkSsidPassDialog");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ir.obrimex.mqtt.data");
        filter.addAction("ir.obrimex.tcp.data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On newer Android versions, registration passes RECEIVER_NOT_EXPORTED, the flag the
            // platform asks for to state whether other apps may send to the receiver.
            ReceiverRegistrar.registerReceiver(this, mDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDataReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered in every onResume, so unregistering here keeps the pair
        // balanced.
        unregisterReceiver(mDataReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a search still running, so its thread stops reporting boards after the screen is
        // gone.
        if (mDiscoveryClient != null) mDiscoveryClient.stop();
    }

    /**
     * Answers to command 12 from a board found here: four bytes are its new local IP, anything
     * else is the acknowledgement.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String serial = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (action == null || serial == null || data == null) return;

            ObrimexDevice device = null;
            for (ObrimexDevice d : mFoundDevices) {
                // Only replies from boards found on this screen are handled; the list holds one
                // object per serial.
                if (d.getSerialNumber().equals(serial)) device = d;
            }
            if (device == null) return;

            int start;
            if (action.equals("ir.obrimex.mqtt.data")) {
                // MQTT packets put the type after two leading bytes and TCP packets put it first;
                // start marks where the reply body begins.
                if (data.length < 3 || data[2] != 12) return;
                start = 3;
            } else {
                if (data.length < 1 || data[0] != 12) return;
                start = 1;
            }

            if (data.length >= start + 4) {
                // & 0xFF turns each signed byte back into 0..255, so a byte read as -64 prints as
                // 192.
                String localIP = (data[start] & 0xFF) + "." + (data[start + 1] & 0xFF) + "."
                        + (data[start + 2] & 0xFF) + "." + (data[start + 3] & 0xFF);
                // Stored on the listed object, which is the home's own object, so saveHome
                // persists it.
                device.setLocalIP(localIP);
                mDataProvider.saveHome();
                updateFoundText();
                Toast.makeText(EsptouchActivity.this, getString(R.string.local_ip_updated), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EsptouchActivity.this, getString(R.string.network_connect_received), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }
}
