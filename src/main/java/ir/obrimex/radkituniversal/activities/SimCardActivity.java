/*
 * Turns a 20-digit numeric code, typed in or returned by the barcode scanner activity, into a
 * device entry by splitting its digits into a type code, user name, serial and password. The
 * client then contacts the device over MQTT. The scan button checks camera permission first, and
 * the result launcher registered in onCreate fills the text field only with a valid code.
 * startScanProcess builds the device, starts the client and sets a 10-second timeout on the main
 * looper. The inner callback sends a request once subscribed and parses the reply. A valid reply
 * adds or updates devices in the home data, saves it, restarts the connection service and closes
 * the screen. The isLoading flag and the progress bar are shared by the scan process, the timeout
 * and the callbacks.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.io.mqtt.MqttClient;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.radkituniversal.utils.NetUtils;

import java.math.BigInteger;
import java.util.regex.Pattern;

public class SimCardActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SimCardActivity";
    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from any other
     * permission result.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private EditText editSerialNumber;
    private DataProvider mDataProvider;
    /**
     * Replaced on each scan; the callbacks and the timeout read this field, so they act on the
     * most recently created client.
     */
    private MqttClient mqttClient;
    /**
     * Holds the pending timeout so a new scan can clear it before arming its own.
     */
    private Handler loadingTimer;
    /**
     * Set when a client is started and cleared by a reply, error, disconnect or the timeout; while
     * set, further scans are ignored.
     */
    private boolean isLoading;
    private Button btnContinue;
    private ProgressBar progressScan;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors, here the default font, apply
        // to every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Registered in onCreate because registerForActivityResult must be called before the activity
     * reaches the STARTED state.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before setContentView so the layout is inflated with the configured default
        // font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_sim_card);

        mDataProvider = DataProvider.getInstance(this);
        progressScan = findViewById(R.id.progress_gsm_scan);
        editSerialNumber = findViewById(R.id.serial_number_edit);
        isLoading = false;
        // scan button
        Button btnScan = findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(view -> {
            // Without camera permission the request runs asynchronously, and the scanner opens
            // later from onRequestPermissionsResult, only if it is granted.
            if (ContextCompat.checkSelfPermission(SimCardActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted, Open dialog to request permission
                ActivityCompat.requestPermissions(SimCardActivity.this, new String[]{android.Manifest.permission.CAMERA},
                        MY_CAMERA_REQUEST_CODE);
            } else {
                openBarcodeScannerActivityForResult();
            }
        });

        // continue button
        btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(view -> {
            // Looks up the same view as editSerialNumber and passes its current text on unchanged;
            // all validation happens in startScanProcess.
            String serialNumber = ((EditText) findViewById(R.id.serial_number_edit)).getText().toString();
            startScanProcess(serialNumber);
        });

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String barcode = data.getStringExtra("SCAN_RESULT");
                            if (barcode != null) {
                                // Uses the same rule as startScanProcess; any other scan result is
                                // dropped silently and leaves the field as it was.
                                if (barcode.length() == 20 && isNumeric(barcode)) {
                                    editSerialNumber.setText(barcode);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                openBarcodeScannerActivityForResult();
            } else {
                Toast.makeText(this, "برای اسکن کد مجوز دسترسی به دوربین نیاز است", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openBarcodeScannerActivityForResult() {
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        activityResultLauncher.launch(intent);
    }

    private void makeToast(String str) {
        Toast.makeText(SimCardActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNumeric(String str) {
        // Pattern.matches must match the whole string, and \d without flags accepts only ASCII
        // 0-9; the empty string also matches, so callers pair this with a length check.
        return Pattern.matches("\\d*", str);
    }

    private void startScanProcess(String serialNumber) {
        // The length check guarantees every charAt index up to 19 below is in range.
        if (!(serialNumber.length() == 20 && isNumeric(serialNumber))) {
            makeToast("کد نامعتبر");
            return;
        }
        // Validation runs first, so a bad code still shows the toast even while a scan is running.
        if (isLoading) {
            return;
        }
        // Digits 0-1 are the type code, then each group of three from index 2 feeds user, serial
        // and password in turn; for example, 01123123123123123123 gives code 01, user 111111,
        // serial 222222, pass 333333.
        String deviceCode = "" + serialNumber.charAt(0) + serialNumber.charAt(1);
        String userName = "" + serialNumber.charAt(2) +
                serialNumber.charAt(5) +
                serialNumber.charAt(8) +
                serialNumber.charAt(11) +
                serialNumber.charAt(14) +
                serialNumber.charAt(17);

        String deviceSerial = "" + serialNumber.charAt(3) +
                serialNumber.charAt(6) +
                serialNumber.charAt(9) +
                serialNumber.charAt(12) +
                serialNumber.charAt(15) +
                serialNumber.charAt(18);
        String userPass = "" + serialNumber.charAt(4) +
                serialNumber.charAt(7) +
                serialNumber.charAt(10) +
                serialNumber.charAt(13) +
                serialNumber.charAt(16) +
                serialNumber.charAt(19);

        Log.e("TAG", "deviceCode: " + deviceCode);
        Log.e("TAG", "userName: " + userName);
        Log.e("TAG", "deviceSerial: " + deviceSerial);

        ObrimexDevice device = new ObrimexDevice();
        device.setSerialNumber(deviceSerial);
        device.setUser(userName);
        device.setPass(userPass);
        device.setServerAddress("s1.server.example");
        device.setPortNumber(Constants.PREF_MQTT_TLS_PORT);
        // parseInt cannot fail on two ASCII digits; a code with no known type stops here, before
        // any client is created.
        ObrimexDeviceType deviceType = Constants.getDeviceTypeFromDeviceCode(Integer.parseInt(deviceCode));
        if (deviceType == null) {
            makeToast("کد نامعتبر");
            return;
        }
        device.setDeviceType(deviceType);

        // Clearing the old timeout matters because it would call stopClient on the mqttClient
        // field, which is about to hold the new client.
        if (loadingTimer != null) {
            loadingTimer.removeCallbacksAndMessages(null);
        }
        mqttClient = new MqttClient(this, device);
        // The callback keeps this device object and fills in the fields the reply provides.
        mqttClient.setMqttActionsListener(new DiscoveryCallback(device));

        mqttClient.run();

        progressScan.setVisibility(View.VISIBLE);
        isLoading = true;
        // stop process after 10 seconds if the device does not response
        loadingTimer = new Handler(Looper.getMainLooper());
        // If no reply ends the scan within 10000 ms, this clears the loading state and stops the
        // client.
        loadingTimer.postDelayed(() -> {
            isLoading = false;
            progressScan.setVisibility(View.INVISIBLE);
            mqttClient.stopClient();
        }, 10000);

    }

    /**
     * A non-static inner class, so it can use the activity's mqttClient, progressScan, isLoading
     * and mDataProvider directly.
     */
    public class DiscoveryCallback implements MqttClient.MqttActionsListener {
        private ObrimexDevice device;

        public DiscoveryCallback(ObrimexDevice device) {
            this.device = device;
        }

        @Override
        public void connected(String serverAddr, int serverPort) {
        }

        @Override
        public void subscribed() {
            // The request goes out only after the subscribe step has completed.
            mqttClient.send("gscode");
        }

        @Override
        public void connectionError(Exception error, String serverAddr, int serverPort) {
            makeToast("خطا در برقراری ارتباط");
            progressScan.setVisibility(View.INVISIBLE);
            isLoading = false;
        }

        @Override
        public void disconnected(String serverAddr, int serverPort) {
            progressScan.setVisibility(View.INVISIBLE);
            isLoading = false;
        }


        @Override
        public void messageReceived(byte[] bytesMessage) {
            String message = new String(bytesMessage);
            Log.e("TAG", "messageReceived: " + message);
            // Message comming from bus-master device
            if (bytesMessage.length > 3 && bytesMessage[0] == 'B') {
                byte[] crc = new byte[2];
                System.arraycopy(bytesMessage, bytesMessage.length - 2, crc, 0, 2);

                // Convert the byte array to integer
                BigInteger bi = new BigInteger(1, crc);
                int expectedCRC = bi.intValue();

                byte[] bytesMessageWithoutCRC = new byte[bytesMessage.length - 2];
                // Copy the elements of the input array, excluding the CRC bytes
                System.arraycopy(bytesMessage, 0, bytesMessageWithoutCRC, 0, bytesMessage.length - 2);

                // The CRC is computed over every byte except the last two; on a mismatch the
                // message is dropped, and the loading state stays until the timeout.
                int calculatedCRC = NetUtils.calculateCRC16XMODEM(bytesMessageWithoutCRC);

                if (expectedCRC != calculatedCRC) {
                    return;
                }


                addDeviceBusMasterResponse(message);
            } else {
                // Any message that is not a bus-master frame is handed to the direct-reply parser,
                // which does its own length check.
                addDeviceNormalResponse(message);
            }
        }

        /**
         * The scan ends before parsing, so the progress bar is hidden even when a malformed reply
         * returns early.
         */
        private void addDeviceBusMasterResponse(String message) {
            mqttClient.stopClient();
            progressScan.setVisibility(View.INVISIBLE);
            isLoading = false;

            // Colon fields: index 1 is the device count, 2 the bus token, 3 the firmware version,
            // then one code, serial and firmware triple per bus device from index 4.
            String[] returnedString = message.trim().split(":");

            if (returnedString.length < 4) {
                Log.w(LOG_TAG, "Malformed response: missing bus information");
                return;
            }

            int deviceCount;
            try {
                deviceCount = Integer.parseInt(returnedString[1]);
            } catch (NumberFormatException e) {
                return;
            }

            // The count must fit the fields present; with 10 fields, (10 - 4) / 3 = 2, so the
            // largest count allowed is 2, and any extra fields are ignored.
            if (deviceCount < 0 || deviceCount > (returnedString.length - 4) / 3) {
                Log.w(LOG_TAG, "Malformed response: invalid device count " + deviceCount);
                return;
            }

            String[] devicesInformations = new String[deviceCount * 3];

            String[] busInformations = new String[2];

            System.arraycopy(returnedString, 2, busInformations, 0, 2);

            System.arraycopy(returnedString, 4, devicesInformations, 0, devicesInformations.length);


            // add the bus-master device------------------------------------
            try {
                String busToken = busInformations[0];
                String firmwareVersion = busInformations[1];

                device.setInternetToken(busToken);
                device.setFirmwareVersion(Integer.parseInt(firmwareVersion));

                // A device already stored with this serial keeps its other stored fields and gets
                // only the token and firmware version.
                ObrimexDevice device1 = mDataProvider.getHome().getDeviceBySerial(device.getSerialNumber());
                if (device1 == null) {
                    mDataProvider.getHome().addDevice(device);
                } else {
                    device1.setInternetToken(device.getInternetToken());
                    device1.setFirmwareVersion(device.getFirmwareVersion());
                }
            } catch (NumberFormatException e) {
                return;
            }
            //--------------------------------------------------------------


            // add other devices
            for (int i = 0; i < deviceCount; i++) {
                String deviceCode = devicesInformations[i * 3];
                String deviceSerial = devicesInformations[i * 3 + 1];
                String firmwareVersion = devicesInformations[i * 3 + 2];
                try {
                    int dC = Integer.parseInt(deviceCode);
                    ObrimexDeviceType type = Constants.getDeviceTypeFromDeviceCode(dC);
                    if(type == null) {
                        Log.w(LOG_TAG, "Malformed response: unknown device type " + dC);
                        return;
                    }
                    // This local shadows the field; this.device still refers to the bus master
                    // whose serial links each bus device.
                    ObrimexDevice device = new ObrimexDevice();
                    device.setDeviceType(type);
                    device.setConnectionType(ObrimexDeviceConnectionType.BUS);
                    device.setBusMasterDeviceSerial(this.device.getSerialNumber());
                    device.setSerialNumber(deviceSerial);
                    device.setFirmwareVersion(Integer.parseInt(firmwareVersion));
                    // Bus devices are reached through the bus master, so their own server,
                    // credentials, tokens and ports are set to empty or zero.
                    device.setServerAddress("");
                    device.setPortNumber(0);
                    device.setUser("");
                    device.setPass("");
                    device.setLocalToken("");
                    device.setInternetToken("");
                    device.setLocalPort(0);

                    ObrimexDevice device1 = mDataProvider.getHome().getDeviceBySerial(device.getSerialNumber());
                    if (device1 == null) {
                        mDataProvider.getHome().addDevice(device);
                    } else {
                        device1.setDeviceType(type);
                        device1.setConnectionType(ObrimexDeviceConnectionType.BUS);
                        device1.setBusMasterDeviceSerial(this.device.getSerialNumber());
                        device1.setFirmwareVersion(Integer.parseInt(firmwareVersion));
                        device1.setServerAddress("");
                        device1.setPortNumber(0);
                        device1.setUser("");
                        device1.setPass("");
                        device1.setLocalToken("");
                        device1.setInternetToken("");
                        device1.setLocalPort(0);
                    }
                } catch (NumberFormatException e) {
                    return;
                }
            }
            // Saving, restarting the connection service and finishing happen only after every
            // listed device has been handled.
            mDataProvider.saveHome();
            ConnectionService.getInstance().restartService();
            finish();
        }

        private void addDeviceNormalResponse(String message) {
            // Replies of other lengths are ignored without ending the loading state, so the client
            // keeps listening until a valid reply or the timeout.
            if (!(message.length() == 6 || message.length() == 15)) {
                return;
            }

            mqttClient.stopClient();
            progressScan.setVisibility(View.INVISIBLE);
            isLoading = false;

            // A 6-character reply is only the internet token; a 15-character reply is split on
            // '-', with the first part as the token and the second passed to
            // NetUtils.convertHexToIP.
            if (message.length() == 6) {    // internet connection
                device.setInternetToken(message);
            } else { // hot-spot connection
                String[] returnedString = message.split("-");

                device.setLocalIP(NetUtils.convertHexToIP(returnedString[1]));
                device.setInternetToken(returnedString[0]);
            }
            // An existing entry with this serial gets only the token and local IP, and its other
            // stored fields are kept.
            ObrimexDevice device1 = mDataProvider.getHome().getDeviceBySerial(device.getSerialNumber());
            if (device1 == null) {
                mDataProvider.getHome().addDevice(device);
            } else {
                device1.setInternetToken(device.getInternetToken());
                device1.setLocalIP(device.getLocalIP());
            }
            mDataProvider.saveHome();
            ConnectionService.getInstance().restartService();
            finish();
        }

    }
}
