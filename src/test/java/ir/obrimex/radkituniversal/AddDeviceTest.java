/*
 * Tests device onboarding through the Esptouch, SIM-card and barcode screens, each against a board
 * started with Board.start. board() reuses a running board with the same serial and otherwise
 * patches its config and starts it. Tests that share board 18 therefore get the same instance and
 * whatever onboarding mode it was left in, which is why the hotspot test restores TOKEN in a
 * finally block. onboard() starts the connection service if needed, waits for the board's MQTT
 * session, clears the frames it has received, and drives SimCardActivity until it finishes.
 * saved() drops the cached home, so every check reads the persisted device.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.obrimex.radkituniversal.activities.BarcodeScannerActivity;
import ir.obrimex.radkituniversal.activities.EsptouchActivity;
import ir.obrimex.radkituniversal.activities.SimCardActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;

/** Add a device: EsptouchActivity (search, send Wi-Fi, GSM), SimCardActivity (GSM onboarding over MQTT, scan) and BarcodeScannerActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Set for each test by StandIns.freshHome() and used as the context of every screen intent.
     */
    private Application app;
    /**
     * Holds the screen opened last, and tearDown closes it; onboard overwrites it, so a test that
     * opens two screens must close the first one itself.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        app = StandIns.freshHome();
    }

    @After
    public void tearDown() {
        StandIns.close(controller);
    }

    /**
     * Board 17 (a 6-channel box) and board 18 (GSM, with a 1-channel bus slave). Presets 17/18 are
     * beyond the sandbox's registered ones: the fqdn is the listed device-cloud.example and the MQTT
     * login is preset 16's.
     */
    private static synchronized Board board(int n, int typeCode) {
        BoardConfig c = BoardConfig.preset(n, typeCode);
        // Boards outlive a test: returning the running one keeps its serial, tokens and sessions
        // stable and skips the patching below.
        Board running = Board.find(c.serial);
        if (running != null) return running;
        c.fqdn = "device-cloud.example";
        c.mqttUser = "200016";
        c.mqttPassword = "300016";
        // Type code 12, used for board 18, gets no LAN, token onboarding and a bus slave with
        // serial 500018, the serial the bus test reads back.
        if (typeCode == 12) c.lan(false).onboarding(BoardConfig.Onboarding.TOKEN).slave(11, "500018", 7);
        // start returns a list whose first entry is this board; any failure to start becomes an
        // AssertionError, so the test fails there.
        try {
            return Board.start(c).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ObrimexDevice saved(String serial) {
        // Dropping the cached data makes getInstance read the home from storage, so the lookup
        // proves the device was saved and not only held in memory.
        DataProvider.invalidateData();
        return DataProvider.getInstance(RuntimeEnvironment.getApplication()).getHome().getDeviceBySerial(serial);
    }

    @Test
    public void esptouchSearchAddsTheBoardAndSendWifiReachesIt() throws Exception {
        Board board = board(17, 1);
        String serial = board.config.serial;
        controller = Robolectric.buildActivity(EsptouchActivity.class, new Intent(app, EsptouchActivity.class)).setup();
        Activity activity = controller.get();
        DataProvider provider = DataProvider.getInstance(activity);

        activity.findViewById(R.id.button_search).performClick();
        // The search counts as done once the provider holds the board's serial, within 15 s.
        StandIns.waitUntil(() -> provider.getHome().getDeviceBySerial(serial) != null, 15000);
        TextView found = activity.findViewById(R.id.text_found_devices);
        // Each found line shows the serial, two spaces, then the board's address.
        assertTrue(found.getText().toString().contains(serial + "  127.0.0.27"));

        // Wi-Fi comes first, then the service; the wait below ensures the board has accepted a TCP
        // session before Send Wi-Fi is tapped.
        StandIns.onWifi();
        StandIns.startConnectionService();  // the service the screen asked for
        StandIns.waitUntil(() -> board.tcpSessions() > 0, 15000);

        activity.findViewById(R.id.button_send_wifi).performClick();
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_ssid)).setText("HomeNet");
        ((EditText) dialog.findViewById(R.id.edit_pass)).setText("secret123");
        // The positive button sends the SSID and password that were typed into the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.idle();

        // The SSID the board stored is polled for up to 5 s; the password is then read once.
        StandIns.waitUntil(() -> "HomeNet".equals(board.device().wifiSsid()), 5000);
        assertEquals("secret123", board.device().wifiPassword());
        String ack = activity.getString(R.string.network_connect_received);  // the board's [12, 1]
        StandIns.waitUntil(() -> ack.equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Re-read from storage: the board's local token and its 6-channel type must have been
        // saved with the device.
        ObrimexDevice stored = saved(serial);
        assertEquals(board.config.localToken, stored.getLocalToken());
        assertEquals(ObrimexDeviceType.RelayBox06Channel, stored.getDeviceType());
    }

    @Test
    public void esptouchGsmButtonOpensSimCard() {
        controller = Robolectric.buildActivity(EsptouchActivity.class, new Intent(app, EsptouchActivity.class)).setup();
        controller.get().findViewById(R.id.button_gsm).performClick();
        // Only the intent is checked; Robolectric records it without starting the SIM-card screen.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SimCardActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Types the board's code, continues, waits until the screen closes; the board got "gscode". */
    private SimCardActivity onboard(Board board) throws Exception {
        // The service is started only when no instance exists, so a second onboarding in the same
        // test reuses it.
        if (ConnectionService.getInstance() == null) StandIns.startConnectionService();
        // Waits up to 15 s for the board's MQTT session; false fails the test.
        assertTrue(board.awaitMqtt(15000));
        // Clearing the received frames means the await below can only match a frame sent by this
        // onboarding.
        board.received.clear();
        controller = Robolectric.buildActivity(SimCardActivity.class, new Intent(app, SimCardActivity.class)).setup();
        SimCardActivity activity = (SimCardActivity) controller.get();
        ((EditText) activity.findViewById(R.id.serial_number_edit)).setText(board.config.onboardingCode());
        activity.findViewById(R.id.btn_continue).performClick();
        StandIns.waitUntil(activity::isFinishing, 9000);
        // The onboarding frame must already have arrived by the time the screen finished, so 1 s
        // is enough.
        assertNotNull(board.await(f -> f.isOnboarding(), 1000));
        return activity;
    }

    @Test
    public void simCardCodeOnboardsTheGsmBoardOverMqtt() throws Exception {
        Board board = board(18, 12);
        onboard(board);
        ObrimexDevice device = saved(board.config.serial);
        assertNotNull(device);
        assertEquals(ObrimexDeviceType.RelayBox12Channel_GSM, device.getDeviceType());
        assertEquals(board.config.internetToken, device.getInternetToken());
        assertEquals(board.config.mqttUser, device.getUser());
        assertEquals(board.config.mqttPassword, device.getPass());
        // The saved server address must be s1.server.example, which differs from the board's fqdn
        // device-cloud.example.
        assertEquals("s1.server.example", device.getServerAddress());
    }

    @Test
    public void simCardTakesTheHotspotAndBusMasterReplies() throws Exception {
        Board board = board(18, 12);
        try {
            // This changes the shared board's config; the finally block resets it to TOKEN, so
            // later tests on board 18 see the default.
            board.config.onboarding = BoardConfig.Onboarding.TOKEN_IP;
            onboard(board);
            assertEquals("127.0.0.28", saved(board.config.serial).getLocalIP().getHostAddress());
            // Closed here because onboard overwrites controller, which leaves only the second
            // screen for tearDown.
            controller.pause().stop().destroy();

            board.config.onboarding = BoardConfig.Onboarding.BUS;
            onboard(board);
            // BUS mode saves slave 500018 as a bus device whose master is board 18, while the
            // master keeps its internet token.
            ObrimexDevice slave = saved("500018");
            assertEquals(ObrimexDeviceConnectionType.BUS, slave.getConnectionType());
            assertEquals(board.config.serial, slave.getBusMasterDeviceSerial());
            assertEquals(ObrimexDeviceType.RelayBox01Channel, slave.getDeviceType());
            assertEquals(board.config.internetToken, saved(board.config.serial).getInternetToken());
        } finally {
            board.config.onboarding = BoardConfig.Onboarding.TOKEN;
        }
    }

    @Test
    public void simCardScanResultFillsTheCodeAndBadCodesAreRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(SimCardActivity.class, new Intent(app, SimCardActivity.class)).setup();
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        EditText code = activity.findViewById(R.id.serial_number_edit);

        activity.findViewById(R.id.btn_scan).performClick();
        // The scanner is started for a result; receiveResult then feeds a scan back as if the
        // scanner had returned it.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        String good = BoardConfig.preset(18, 12).onboardingCode();
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", good));
        assertEquals(good, code.getText().toString());

        activity.findViewById(R.id.btn_scan).performClick();
        scan = shadow.getNextStartedActivityForResult().intent;
        // A 5-character scan result is ignored, so the field keeps the valid code.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345"));
        assertEquals(good, code.getText().toString());

        // A short typed code is refused with a toast, and the screen stays open.
        code.setText("1234");
        activity.findViewById(R.id.btn_continue).performClick();
        StandIns.idle();
        assertEquals("کد نامعتبر", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void barcodeScannerReturnsTheQrCodeInAPreviewFrame() throws Exception {
        String text = BoardConfig.preset(18, 12).onboardingCode();
        controller = Robolectric.buildActivity(BarcodeScannerActivity.class, new Intent(app, BarcodeScannerActivity.class)).setup();
        BarcodeScannerActivity activity = (BarcodeScannerActivity) controller.get();
        // Robolectric's camera reports a preview size, and the QR image is encoded at exactly that
        // size so that one frame holds all of it.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width×height luminance bytes followed by half as many chroma bytes, so a
        // 640×480 preview needs 460800 bytes; only luminance is written here and chroma stays
        // zero.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];   // luminance plane first
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) nv21[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);

        // The frame is fed straight to the preview callback; within 5 s the activity must finish
        // with RESULT_OK and the decoded text in SCAN_RESULT.
        activity.onPreviewFrame(nv21, camera);
        StandIns.waitUntil(activity::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
