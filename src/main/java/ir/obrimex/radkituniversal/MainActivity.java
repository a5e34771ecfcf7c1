/*
 * Hosts the main screen: a bottom navigation bar swaps four fragments in one frame, and a shared
 * MainViewModel holds the home's device tree and the selected tab id. onCreate marks every device
 * as disconnected, decides whether to open EsptouchActivity, and starts a background broadcast
 * discovery to 255.255.255.255. It also asks the push server for the user's notification setting.
 * Discovery replies write device addresses into the model and start or restart ConnectionService
 * when an address changed. onStart starts that service, and a receiver registered between onResume
 * and onPause refreshes the devices list on its connection broadcasts.
 */
package ir.obrimex.radkituniversal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralterel.sdk.RalterelClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.activities.EsptouchActivity;
import ir.obrimex.radkituniversal.fragments.DevicesFragment;
import ir.obrimex.radkituniversal.fragments.HomeFragment;
import ir.obrimex.radkituniversal.fragments.SchedulingFragment;
import ir.obrimex.radkituniversal.fragments.SettingsFragment;
import ir.obrimex.radkituniversal.io.BroadcastUpdateClient;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.io.http.IPushNotificationService;
import ir.obrimex.radkituniversal.io.http.ServiceGeneratorVPS;
import ir.obrimex.radkituniversal.model.App;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.radkituniversal.viewmodels.MainViewModel;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra whose presence marks a launch as a first run; its boolean value, or an empty
     * device list, then opens EsptouchActivity.
     */
    public static final String IS_FIRST_RUN_BUNDLE_KEY = "IS_FIRST_RUN_BUNDLE_KEY";
    private static final String TAG = "MainActivity";

    /**
     * Set to this in onCreate; the push-settings callback uses it to write Settings.
     */
    private Context mContext;

    /**
     * Registered in onResume for the connection actions; whatever action arrives, even none, it
     * refreshes the devices fragment, which setupNavigation has already created during onCreate.
     * Only the service-started action is logged.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                if ( action.equals("ir.obrimex.service.connection.started")) {
                    Log.e(TAG, "ConnectionStatusReceiver: received  SERVICE_STARTED");
                }
            }
            devicesFragment.notifyDataChanged();
        }
    }

    private BottomNavigationView mainNavigation;
    private MainViewModel mModel;
    /**
     * Set to true in onCreate and only read or changed through shouldForceClose and
     * setShouldForceClose.
     */
    private boolean mShouldForceClose;

    /**
     * Each fragment is created once in setupNavigation and reused, so switching tabs puts the same
     * instance back into the frame.
     */
    private HomeFragment homeFragment;
    private DevicesFragment devicesFragment;
    private SchedulingFragment schedulingFragment;
    private SettingsFragment settingsFragment;

    private ConnectionStatusReceiver mConnectionStatusReceiver;
    /**
     * Created on the discovery background thread in runDiscovery; stays null until then, hence the
     * check in onStop.
     */
    private BroadcastUpdateClient mUpdateClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font interceptor must be installed before setContentView inflates the layout;
        // attachBaseContext wraps the context so inflation goes through ViewPump.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.homeToolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        this.mContext = this;
        setShouldForceClose(true);

        // finish() only schedules the close, so the rest of onCreate still runs even when the
        // check fails.
        checkAppOriginality();

        //init model
        mModel = ViewModelProviders.of(this).get(MainViewModel.class);

        mConnectionStatusReceiver = new ConnectionStatusReceiver();

        // getValue() is used without a null check, so the home root must already be loaded; this
        // list is reused below for the empty-home test.
        List<ObrimexDevice> listDevices = mModel.getHomeRoot().getValue().getAllDevices();

        // Every device starts with LAN and MQTT flags off; BUS devices keep their type, all others
        // become OFFLINE until discovery or the service marks them again.
        for (ObrimexDevice device : listDevices) {
            device.setLanConnected(false);
            device.setMqttConnected(false);

            if (device.getConnectionType() != ObrimexDeviceConnectionType.BUS) {
                device.setConnectionType(ObrimexDeviceConnectionType.OFFLINE);
            }
        }

        if (mModel.getHomeRoot().getValue().isLimitedBackup()) {
            Settings.setAdminViewEnabled(this, false);
        }

        setupNavigation();

        // A first run (Settings' flag, set again by a factory reset) comes with the extra.
        if (!getIntent().hasExtra(IS_FIRST_RUN_BUNDLE_KEY) && Settings.isFirstRun(this)) {
            getIntent().putExtra(IS_FIRST_RUN_BUNDLE_KEY, true);
            Settings.setFirstRun(this, false);
        }

        // Example: extra false with 0 devices opens EsptouchActivity; extra false with 3 devices
        // stays here; extra true always opens it.
        if(getIntent().hasExtra(IS_FIRST_RUN_BUNDLE_KEY)){
            if(getIntent().getExtras() != null &&
                    (getIntent().getExtras().getBoolean(IS_FIRST_RUN_BUNDLE_KEY) || listDevices.size() == 0)){
                proceedToEspActivity();
            }
        }

        // Runs off the main thread because runDiscovery sleeps and then blocks inside
        // mUpdateClient.run().
        new DiscoveryUpdateTask().execute(mModel.getHomeRoot().getValue());

        // A blank or whitespace-only key skips the server lookup.
        String apiKey = Settings.getUserApiKey(getApplicationContext()).trim();
        if(!apiKey.isEmpty()){
            checkNotificationSettings(apiKey);
        }

        // The listener and icon are set only when the client's configuration exists; the token is
        // only logged.
        if(RalterelClient.configuration != null)
        {
            RalterelClient.configuration.setUserSubscriptionListener((token) -> {
                Log.i("RalterelClient", "Token: " + token);
            });
            RalterelClient.configuration.setNotificationSmallIcon(R.mipmap.ic_launcher_round);
        }

        setupBackground();
    }

    /**
     * The background is picked from the orientation at creation time.
     */
    private void setupBackground() {
        View view = findViewById(R.id.root_layout);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            view.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    /**
     * Looks up the app record for this key: a 404 creates one from the package name, the key, an
     * empty string and true, ignoring the result. A 200 reads enable_push from the JSON body and
     * stores it. Other codes and network failures change nothing.
     */
    private void checkNotificationSettings(String apiKey) {
        IPushNotificationService service = ServiceGeneratorVPS.createService(IPushNotificationService.class);

        service.getApp(apiKey).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 404) {
                    service.createApp(new App(getApplicationContext().getPackageName(), apiKey, "", true)).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                } else if (response.code() == 200) {
                    try {
                        String content = response.body().string();
                        JSONObject jObject = new JSONObject(content);
                        // A missing or non-boolean enable_push throws JSONException, which is
                        // printed and leaves the stored setting as it was.
                        boolean enabled = jObject.getBoolean("enable_push");

                        Settings.setNotificationEnabled(mContext, enabled);

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Selecting the devices item fires the navigation listener, which puts the devices fragment in
     * the frame before EsptouchActivity opens above it.
     */
    private void proceedToEspActivity() {
        mainNavigation.setSelectedItemId(R.id.nav_devices);
        Intent intent = new Intent(this, EsptouchActivity.class);
        startActivity(intent);
    }

    public boolean shouldForceClose() {
        return mShouldForceClose;
    }

    /**
     * Compares the MD5 hex digest of the package name with a fixed digest; any other package name
     * closes the activity.
     */
    private void checkAppOriginality(){
        String md5 = Constants.md5(getApplicationContext().getPackageName());
        if(!md5.equals("ef82431fbbc1444a61e5f1162f35bfef")){
            finish();
        }
    }

    public void setShouldForceClose(boolean b) {
        mShouldForceClose = b;
    }

    private void setupNavigation() {
        mainNavigation = (BottomNavigationView)findViewById(R.id.nav_main);

        homeFragment = new HomeFragment();
        devicesFragment = new DevicesFragment();
        schedulingFragment = new SchedulingFragment();
        settingsFragment = new SettingsFragment();

        // Returning true marks the tapped item as selected; unknown ids return false and the
        // selection does not change.
        mainNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()){
                    case R.id.nav_home:
                        navigateFragment(homeFragment, item.getItemId());
                        return true;
                    case R.id.nav_devices:
                        navigateFragment(devicesFragment, item.getItemId());
                        return true;
                    case R.id.nav_scheduling:
                        navigateFragment(schedulingFragment, item.getItemId());
                        // Opening the scheduling tab always resets its inner tab to position 0.
                        schedulingFragment.setTabPosition(0);
                        return true;
                    case R.id.nav_settings:
                        navigateFragment(settingsFragment, item.getItemId());
                        return true;
                    default:
                        return false;

                }
            }
        });

        navigateFragment(homeFragment, R.id.nav_home);

        // A null or false value hides the bar with GONE, so it takes no layout space.
        mModel.getNavigationVisibility().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                mainNavigation.setVisibility(aBoolean != null && aBoolean ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * replace removes whatever fragment is in frame_main; commit runs asynchronously. The id is
     * recorded in the view model right away.
     */
    private void navigateFragment(final Fragment fragment, final int selectedNavigationId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_main, fragment);
        transaction.commit();

        mModel.setSelectedNavigationId(selectedNavigationId);
    }

    /**
     * Has the public (View) signature that a layout's android:onClick handler needs, and forwards
     * to the settings fragment.
     */
    public void onSettingsClicked(View view) {
        settingsFragment.onSettingsClicked(view);
    }

    /**
     * Only the home tab handles up navigation; any other tab returns false.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (mainNavigation.getSelectedItemId() == R.id.nav_home ) {
            return homeFragment.onSupportNavigateUp();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // On the home tab with the appliance-selection layout open, back closes that layout
        // instead of leaving.
        if (mainNavigation.getSelectedItemId() == R.id.nav_home && homeFragment.isSelectAppliancesLayoutOpen()) {
            this.homeFragment.onSupportNavigateUp();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; startService on a running service only delivers another start
        // command.
        startConnectionService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.service.connection.started");

        // Tcp connection ActionBroadcasts
        intentFilter.addAction("ir.obrimex.tcp.connected");
        intentFilter.addAction("ir.obrimex.tcp.connect.failed");
        intentFilter.addAction("ir.obrimex.tcp.disconnected");

        // MQTT Connection ActionBroadcasts
        intentFilter.addAction("ir.obrimex.mqtt.connected");
        intentFilter.addAction("ir.obrimex.mqtt.device.connected");
        intentFilter.addAction("ir.obrimex.mqtt.connect.failed");
        intentFilter.addAction("ir.obrimex.mqtt.disconnected");

        // Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the
        // two-argument registration.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.registerReceiver(MainActivity.this ,mConnectionStatusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(mConnectionStatusReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver gets nothing while the activity
        // is paused.
        unregisterReceiver(mConnectionStatusReceiver);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops discovery when the activity leaves the foreground; it is null if discovery never
        // got as far as creating the client.
        if (mUpdateClient != null) {
            mUpdateClient.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void startConnectionService() {
        Intent startIntent = new Intent(this, ConnectionService.class);
        startService(startIntent);
    }

    /**
     * Waits 600 ms, then broadcasts an update command built from all devices. The call then
     * handles each advertisement through the listener until mUpdateClient.run() returns, all on
     * the caller's background thread.
     */
    private void runDiscovery(final HomeRoot root) {
        try {
            try {
                Thread.sleep(600);
            } catch (Exception e) {
                Log.e(TAG, "runDiscovery: " + e.getMessage() );
            }
            // A dotted IPv4 literal is parsed without a lookup, so the result is an Inet4Address.
            Inet4Address anyIp = (Inet4Address) Inet4Address.getByName("255.255.255.255");

            mUpdateClient = new BroadcastUpdateClient(anyIp, CommandFactory.makeUpdateDevicesIp(root.getAllDevices()));
            mUpdateClient.setOnDeviceDiscoveredListener(advertisement -> {
                // Advertisements whose serial is not in this home are ignored.
                ObrimexDevice device = root.getDeviceBySerial(advertisement.getDevice().getSerialNumber());
                if (device == null) {
                    return;
                }
                // Null IP and token are filled from the advertisement first, so the comparison
                // below has an address. A device seen for the first time therefore counts as
                // unchanged (newIpAssigned false).
                if (device.getLocalIP() == null) {
                    device.setLocalIP(advertisement.getDevice().getLocalIP());
                }

                if (device.getLocalToken() == null) {
                    device.setLocalToken(advertisement.getDevice().getLocalToken());
                }

                boolean newIpAssigned = !device.getLocalIP().getHostAddress().equals(advertisement.getDevice().getLocalIP().getHostAddress());

                device.setLocalIP(advertisement.getDevice().getLocalIP());
                device.setLocalPort(advertisement.getDevice().getLocalPort());
                device.setConnectionType(ObrimexDeviceConnectionType.LAN);
                device.setLanConnected(true);

                mModel.updateHomeRoot(root);

                // The connection service has to reconnect when a device's address changed
                if (newIpAssigned) {
                    // No running service means it is started; otherwise the running instance
                    // restarts.
                    if (ConnectionService.getInstance() == null) {
                        startConnectionService();
                    } else {
                        ConnectionService.getInstance().restartService();
                    }
                }
            });

            mUpdateClient.run();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one HomeRoot; only the first argument is used.
     */
    private class DiscoveryUpdateTask extends AsyncTask<HomeRoot, Void, Void> {

        @Override
        protected Void doInBackground(HomeRoot... homeRoots) {

            runDiscovery(homeRoots[0]);
            return null;
        }
    }
}
