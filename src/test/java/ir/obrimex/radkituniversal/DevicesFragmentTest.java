/*
 * Drives MainActivity's devices page under Robolectric against running boards, tapping list rows,
 * their popup menus and the dialogs they open, then checks the change on the board, in the saved
 * home, and in the row or toast. Each test saves the board as a known device, starts the main
 * activity and connection service, opens the page from the bottom navigation and waits for the LAN
 * link and the row. Rows are found through the row helper, which scrolls the RecyclerView to the
 * device's position so the row is bound before it is searched. saved() reads the stored home
 * independently of the app's in-memory copy, so assertions on it prove the change was persisted.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.TinyDB;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceIpMode;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;
import ir.obrimex.stubs.board.ReceivedFrame;

/** Devices page: discovery lists the board; lock, network address, time, Wi-Fi, input settings, remove, firmware update, remote event, bus master, local IP refresh. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
    private Application app;
    private Board board;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Admin view is turned on because the row menus these tests click are offered through it.
        app = StandIns.freshHome();
        StandIns.onWifi();
        Settings.setAdminViewEnabled(app, true);
        // The same board 1 and slave as DeviceLinkTest, reused if already running in this JVM.
        board = DeviceLinkTest.lanBoard();
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void discoveryListsTheBoardAndItsSlave() {
        openDevicesPage();
        // Discovery runs with no device saved, so both rows appearing means the board and its bus
        // slave were found and added.
        StandIns.awaitFrames(() -> row(board.config.serial) != null && row(DeviceLinkTest.SLAVE) != null);
        // Board rows show a channel-count prefix and the serial, here "12ch-" for the 12-channel
        // board; a slave row shows its gateway serial in the local-IP view.
        assertEquals("12ch-" + board.config.serial, text(row(board.config.serial), R.id.text_device_serial));
        assertEquals("Gateway: " + board.config.serial, text(row(DeviceLinkTest.SLAVE), R.id.text_device_local_ip));
        ObrimexDevice saved = saved().getDeviceBySerial(board.config.serial);
        // Discovery must also store the board's local and internet tokens, which later LAN and
        // MQTT commands use.
        assertEquals(board.config.localToken, saved.getLocalToken());
        assertEquals(board.config.internetToken, saved.getInternetToken());
        assertEquals(ObrimexDeviceConnectionType.BUS, saved().getDeviceBySerial(DeviceLinkTest.SLAVE).getConnectionType());
    }

    @Test
    public void lockAndUnlockFromTheDeviceMenu() {
        ObrimexDevice device = openWithDevice(board);
        // Both values are read before the loop: starting unlocked gives {true, false}, so the
        // board is locked and then unlocked, and starting locked reverses the order.
        for (boolean lock : new boolean[]{!board.device().locked(), board.device().locked()}) {
            // The menu offers the lock item while the board is unlocked and the unlock item while
            // locked.
            String title = app.getString(lock ? R.string.item_lock_device : R.string.item_unlock_device);
            assertEquals(title, menuItem(board.config.serial, R.id.item_lock_device).getTitle().toString());
            clickMenu(board.config.serial, R.id.item_lock_device);
            // Waits until the board and the app's device object agree on the new state.
            StandIns.awaitFrames(() -> board.device().locked() == lock && device.isLocked() == lock);
            ImageView icon = row(board.config.serial).findViewById(R.id.image_lock_status);
            assertEquals(lock ? R.drawable.ic_lock_green_24dp : R.drawable.ic_lock_open_red_24dp,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void networkAddressIsSavedAndAnInvalidIpOrEmptyPortRefused() {
        openWithDevice(board);
        // Frames received from here on are checked at the end to be status polls only.
        int framesBefore = board.received.size();
        clickMenu(board.config.serial, R.id.item_network);
        // Three octets only, so the address is refused and the static mode must not be saved.
        answerNetworkDialog("10.0.7", "1800");
        assertEquals("Invalid IP Address", ShadowToast.getTextOfLatestToast());
        assertFalse(saved().getDeviceBySerial(board.config.serial).getIpMode() == ObrimexDeviceIpMode.STATIC);
        clickMenu(board.config.serial, R.id.item_network);
        // A valid address with an empty port is refused as well.
        answerNetworkDialog("10.0.0.7", "");
        assertEquals("Invalid Port", ShadowToast.getTextOfLatestToast());
        assertFalse(saved().getDeviceBySerial(board.config.serial).getIpMode() == ObrimexDeviceIpMode.STATIC);

        clickMenu(board.config.serial, R.id.item_network);
        answerNetworkDialog("10.0.0.7", "1800");
        ObrimexDevice saved = saved().getDeviceBySerial(board.config.serial);
        assertEquals(ObrimexDeviceIpMode.STATIC, saved.getIpMode());
        assertEquals("10.0.0.7", saved.getRemoteIp().getHostAddress());
        assertEquals(1800, saved.getRemotePort());
        // The row switches to showing the static address once the change reaches the page.
        StandIns.awaitFrames(() -> "10.0.0.7".equals(text(row(board.config.serial), R.id.text_device_local_ip)));
        Object[] frames = board.received.toArray();
        for (int i = framesBefore; i < frames.length; i++)
            assertEquals(3, ((ReceivedFrame) frames[i]).command()); // only status polls, nothing of the dialog
    }

    @Test
    public void timeIsReadFromTheBoardAndSet() {
        openWithDevice(board);
        // Index 0 of the board's time is its time zone, 3 the hour and 4 the minute, as the
        // asserts below use them.
        byte[] before = board.device().time();
        clickMenu(board.config.serial, R.id.item_setup_time);
        // The dialog appears only after the board's time has been read, so the wait covers that
        // round trip.
        StandIns.awaitFrames(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.number_hour) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker hour = dialog.findViewById(R.id.number_hour);
        NumberPicker minute = dialog.findViewById(R.id.number_minute);
        assertEquals(before[3], hour.getValue());
        assertEquals(before[4], minute.getValue());
        // Adds an hour, wrapping at midnight: 23 becomes 0.
        int newHour = (before[3] + 1) % 24;
        hour.setValue(newHour);
        minute.setValue(30);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both fields are checked on the board itself, not on the dialog.
        StandIns.awaitFrames(() -> board.device().time()[3] == newHour && board.device().time()[4] == 30);
        assertEquals(before[0], board.device().time()[0]); // time zone sent back unchanged
        StandIns.awaitFrames(() -> app.getString(R.string.time_setup_updated).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wifiSsidAndPasswordReachTheBoard() {
        // the connect-network item is offered for a board on its own access point (192.168.4.1)
        Board apBoard = DeviceLinkTest.board(BoardConfig.preset(3, 10).address("192.168.4.1"));
        // try/finally so the board is stopped even when an assertion fails.
        try {
            openWithDevice(apBoard);
            clickMenu(apBoard.config.serial, R.id.item_connect_network);
            // The connect-network dialog opens without a board round trip, so it is taken at once.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_ssid)).setText("HomeNet");
            ((EditText) dialog.findViewById(R.id.edit_pass)).setText("secret12");
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandIns.awaitFrames(() -> "HomeNet".equals(apBoard.device().wifiSsid()));
            assertEquals("secret12", apBoard.device().wifiPassword());
            StandIns.awaitFrames(() -> app.getString(R.string.network_connect_received).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            apBoard.stop(); // frees 192.168.4.1:1720 for other tests of this JVM
        }
    }

    @Test
    public void inputSettingsShowTheBoardsValuesAndChangeThem() {
        openWithDevice(board);
        // Bit value 4 of the board's input settings belongs to input 3.
        int before = board.device().inputSettings();
        clickMenu(board.config.serial, R.id.item_inputs_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View back = dialog.findViewById(R.id.view_back);
        // The view_back background turning into a ColorDrawable is taken as the sign that the
        // board's values have been loaded into the dialog.
        StandIns.awaitFrames(() -> back.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        Switch third = dialog.findViewById(R.id.input_3_s);
        // The switch is on when bit 4 is clear: settings 0 show it checked.
        assertEquals((before & 4) == 0, third.isChecked());

        third.performClick();
        // XOR with 4 flips only input 3's bit: 0 becomes 4 and 5 becomes 1.
        StandIns.awaitFrames(() -> board.device().inputSettings() == (before ^ 4));
        StandIns.awaitFrames(() -> back.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        // After the reload the switch shows the inverted bit, so it has flipped.
        assertEquals((before & 4) != 0, third.isChecked());
    }

    @Test
    public void removedDeviceIsGoneFromListAndSavedHome() {
        openWithDevice(board);
        clickMenu(board.config.serial, R.id.item_remove_device);
        // The latest dialog is the remove confirmation; a positive answer removes the device.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.awaitFrames(() -> row(board.config.serial) == null);
        // The device must be gone from the stored home as well as from the list.
        assertNull(saved().getDeviceBySerial(board.config.serial));
    }

    @Test
    public void firmwareUpdateRemoteEventAndBusMasterFromTheDeviceMenu() {
        // a universal remote of firmware 15, the one device the bus master dialog offers
        Board remote = DeviceLinkTest.board(BoardConfig.preset(2, 3).firmware(15));
        // Added before the page opens, so it is listed, and its link is awaited before any of its
        // menus are used.
        ObrimexDevice remoteDevice = StandIns.addDevice(remote);
        openWithDevice(board);
        StandIns.awaitLan(remoteDevice);

        clickMenu(board.config.serial, R.id.item_update_device);
        // Waits until the saved master has taken the new update server, then checks the board
        // received the same server and port 12199.
        StandIns.awaitFrames(() -> "s1.devices.example".equals(saved().getDeviceBySerial(board.config.serial).getServerAddress()));
        assertEquals("s1.devices.example", board.device().updateServer());
        assertEquals(12199, board.device().updatePort());

        clickMenu(remote.config.serial, R.id.item_remote_events_setting);
        Dialog number = ShadowDialog.getLatestDialog();
        ((NumberPicker) number.findViewById(R.id.number_digit)).setValue(4);
        ((AlertDialog) number).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done when the board has a scenario under key 4 and the latest toast ends with the given
        // suffix, which includes 4.
        StandIns.awaitFrames(() -> remote.device().scenarios().containsKey(4) && ShadowToast.getTextOfLatestToast().endsWith(" 4 اختصاص یافت"));

        clickMenu(DeviceLinkTest.SLAVE, R.id.item_set_bus_master);
        AlertDialog master = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner devices = master.findViewById(R.id.spinner_select_device);
        // Waits until the spinner of candidate masters has a selected view, so the positive button
        // saves a real choice.
        StandIns.awaitFrames(() -> devices.getSelectedView() != null);
        master.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // The slave's stored bus master is now the remote instead of board 1.
        assertEquals(remote.config.serial, saved().getDeviceBySerial(DeviceLinkTest.SLAVE).getBusMasterDeviceSerial());
    }

    @Test
    public void localIpIsRefreshedThroughTheCloud() {
        // known at its access point's address, now on another network: reached through MQTT only
        Board cloud = DeviceLinkTest.board(BoardConfig.preset(4, 10).lan(false));
        // lan(false) keeps this board off the LAN, so only MQTT can reach it.
        ObrimexDevice device = StandIns.addDevice(cloud);
        // The saved local IP is the board's access point address, not the address it has now.
        device.setLocalIP("192.168.4.1");
        DataProvider.getInstance(app).saveHomeSynced();
        // the devices page opened once the cloud link is up
        activity = StandIns.startMain().get();
        StandIns.startConnectionService();
        // The devices page is opened only after the MQTT link is connected, as the comment above
        // describes.
        StandIns.waitUntil(device::isMqttConnected, 15000);
        activity.findViewById(R.id.nav_devices).performClick();
        // Waits until the row exists and the device is shown as a CLOUD connection.
        StandIns.awaitFrames(() -> row(cloud.config.serial) != null && device.getConnectionType() == ObrimexDeviceConnectionType.CLOUD);
        clickMenu(cloud.config.serial, R.id.item_update_local_ip);
        StandIns.awaitFrames(() -> app.getString(R.string.local_ip_updated).equals(ShadowToast.getTextOfLatestToast()));
        // After the refresh the stored local IP is the board's present address.
        assertEquals(cloud.config.address, saved().getDeviceBySerial(cloud.config.serial).getLocalIP().getHostAddress());
    }

    // ---------------------------------------------------------------- helpers

    /** Saves the board as a known device (and its slave, so discovery adds nothing new), opens the page, waits for the link. */
    private ObrimexDevice openWithDevice(Board b) {
        ObrimexDevice device = StandIns.addDevice(b);
        // Only board 1 has a slave; saving it as well leaves discovery with nothing new to add.
        if (b == board) DeviceLinkTest.addSlave(b);
        openDevicesPage();
        // Waits for the LAN link and then the row, since menu items act on a connected device.
        StandIns.awaitLan(device);
        StandIns.awaitFrames(() -> row(b.config.serial) != null);
        return device;
    }

    /** Starts the app as the launcher does and taps the devices item of the bottom navigation. */
    private void openDevicesPage() {
        activity = StandIns.startMain().get();
        StandIns.startConnectionService();
        activity.findViewById(R.id.nav_devices).performClick();
        // Lets the page's fragment transaction and first binding run before callers look for rows.
        StandIns.idle();
    }

    private void answerNetworkDialog(String ip, String port) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_ip_mode)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.edit_ip_address)).setText(ip);
        ((EditText) dialog.findViewById(R.id.ip_port)).setText(port);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.idle();
    }

    private HomeRoot saved() {
        // A new TinyDB object reads the stored home again under HOME_ROOT_KEY, bypassing
        // DataProvider's in-memory home.
        return new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class);
    }

    /** The list row of a device, scrolled into view (other tests' boards may be listed too). */
    private View row(String serial) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_devices);
        // Null while the devices page is not shown, so waits on a row simply keep polling.
        if (list == null) return null;
        java.util.List<ObrimexDevice> devices = DataProvider.getInstance(app).getHome().getAllDevices();
        // Scrolling to the device's position in the home's list makes the RecyclerView bind that
        // row; only attached children are searched below.
        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).getSerialNumber().equals(serial)) {
                list.scrollToPosition(i);
                // Moves the main looper 20 ms forward so the scroll and rebinding take effect.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Matches the serial after a dash, as in "12ch-500101", so a serial that is a suffix
            // of another is not taken for it.
            if (text(child, R.id.text_device_serial).endsWith("-" + serial)) return child;
        }
        return null;
    }

    private static String text(View parent, int id) {
        // Assumes the view holds a TextView under that id; a missing one fails with a
        // NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu (admin view) and returns the item, as shown. */
    private MenuItem menuItem(String serial, int itemId) {
        row(serial).findViewById(R.id.menu_button).performClick();
        StandIns.idle();
        MenuItem item = StandIns.popupItem(itemId);
        // The popup is dismissed so the next menu tap opens a fresh one.
        shadowOf(app).getLatestPopupWindow().dismiss();
        return item;
    }

    private void clickMenu(String serial, int itemId) {
        row(serial).findViewById(R.id.menu_button).performClick();
        StandIns.idle();
        StandIns.clickPopupItem(itemId);
        // The condition is true from the start, so this only gives awaitFrames one turn to process
        // what the click queued.
        StandIns.awaitFrames(() -> true);
    }
}
