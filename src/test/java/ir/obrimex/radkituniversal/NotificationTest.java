/*
 * Covers push-notification registration against StandIns.web: the check MainActivity runs at
 * start, the switch on the settings page, and the input-notification dialog for a board in
 * DevicesFragment. signedIn gives every test a fresh home, a user API key built from a random
 * UUID, and a phone number. Web calls complete after the actions that trigger them, so the tests
 * wait with StandIns.waitUntil, mostly with 10 s limits, and then compare the web records with the
 * local Settings. closeScreens calls StandIns.close after each test.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.http.IPushNotificationService;
import ir.obrimex.radkituniversal.io.http.ServiceGeneratorVPS;
import ir.obrimex.radkituniversal.model.App;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.web.WebServices;

/** Push notifications: the settings switch, a board's input notifications (DevicesFragment), the check at start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final WebServices web = StandIns.web();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new key per test instance keeps the app and notification records kept under it apart from
     * those of other tests.
     */
    private final String key = "t6-" + UUID.randomUUID();

    @Before
    public void signedIn() {
        StandIns.freshHome();
        Settings.setUserApiKey(context, key);
        Settings.setUserMobileNumber(context, "9120001122");
    }

    @After
    public void closeScreens() {
        StandIns.close();
    }

    @Test
    public void checkAtStartRegistersANewApp() {
        StandIns.startMain();
        StandIns.waitUntil(() -> web.apps().containsKey(key), 10000);
        assertTrue(web.requests.contains("GET /apps/" + key));
        // A new app must be registered with push enabled and the app's own package name.
        assertTrue(web.apps().get(key).get("enable_push").getAsBoolean());
        assertEquals(context.getPackageName(), web.apps().get(key).get("package_name").getAsString());
    }

    @Test
    public void checkAtStartSyncsTheServiceFlag() throws Exception {
        // Registers the app on the service with false before start, while the local setting is
        // still enabled; after start, the local flag must follow the service.
        ServiceGeneratorVPS.createService(IPushNotificationService.class)
                .createApp(new App(context.getPackageName(), key, "", false)).execute();
        assertTrue(Settings.isNotificationEnabled(context));

        StandIns.startMain();
        StandIns.waitUntil(() -> !Settings.isNotificationEnabled(context), 10000);
        assertTrue(web.requests.contains("GET /apps/" + key));
    }

    @Test
    public void settingsSwitchRegistersTheChoice() {
        MainActivity main = StandIns.startMain().get();
        // Registration must finish first, so the switch change updates an existing record.
        StandIns.waitUntil(() -> web.apps().containsKey(key), 10000);
        main.findViewById(R.id.nav_settings).performClick();
        StandIns.idle();
        Switch notifications = main.findViewById(R.id.settings_switch_notification);
        assertTrue(notifications.isChecked());

        notifications.performClick();
        // Both the service record and the local setting must turn off before the switch is read.
        StandIns.waitUntil(() -> !web.apps().get(key).get("enable_push").getAsBoolean(), 10000);
        StandIns.waitUntil(() -> !Settings.isNotificationEnabled(context), 10000);
        assertFalse(notifications.isChecked());
    }

    @Test
    public void boardInputNotificationsAreSavedAndReadBack() throws Exception {
        Board board = StandIns.board(14, 8);
        ObrimexDevice device = StandIns.addDevice(board);
        MainActivity main = StandIns.startMain().get();
        main.findViewById(R.id.nav_devices).performClick();
        StandIns.idle();
        RecyclerView list = main.findViewById(R.id.recycler_view_devices);
        // The row is taken as the device's index in the saved home's device list.
        int row = DataProvider.getInstance(context).getHome().getAllDevices().indexOf(device);

        Dialog dialog = openNotifyDialog(main, list, row);
        ((Switch) dialog.findViewById(R.id.input_3)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.edit_input3)).setText("Door");
        ((Switch) dialog.findViewById(R.id.switch_notification_type_internet)).setChecked(true);
        dialog.findViewById(R.id.btnDialogOkay).performClick();
        // Notification records are keyed by the board serial and the API key joined with "|".
        String saved = board.config.serial + "|" + key;
        StandIns.waitUntil(() -> web.notifications().containsKey(saved), 10000);
        JsonObject n = web.notifications().get(saved);
        // selected_inputs is a bit mask; enabling input 3 alone sets bit 3, which is 8.
        assertEquals(1 << 3, n.get("selected_inputs").getAsInt());
        // input_names is a JSON array held as a string, with "Door" at index 3.
        assertEquals("Door", new JSONArray(n.get("input_names").getAsString()).getString(3));
        assertTrue(n.get("enable_push").getAsBoolean());
        // Only the internet type was switched on, so SMS stays off.
        assertFalse(n.get("enable_sms").getAsBoolean());
        assertEquals(device.getInternetToken(), n.get("inet_token").getAsString());
        assertEquals("9120001122", n.get("phone_number").getAsString());

        // Reopening loads the saved choice back; input 4, never touched, must stay off.
        dialog = openNotifyDialog(main, list, row);
        assertTrue(((Switch) dialog.findViewById(R.id.input_3)).isChecked());
        assertFalse(((Switch) dialog.findViewById(R.id.input_4)).isChecked());
        assertEquals("Door", ((EditText) dialog.findViewById(R.id.edit_input3)).getText().toString());
        assertTrue(((Switch) dialog.findViewById(R.id.switch_notification_type_internet)).isChecked());
    }

    /** Picks "notify" in the device's menu and returns the view of the dialog that the service's answer opens. */
    private static Dialog openNotifyDialog(MainActivity main, RecyclerView list, int row) {
        // Counting requests first makes the wait below need a new request, so the dialog comes
        // from a fresh answer.
        int requests = StandIns.web().requests.size();
        // Without a measure and layout pass the list binds no rows and
        // findViewHolderForAdapterPosition returns null; 1080 by 1920 gives it a full-screen size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menu_button).performClick();
        StandIns.idle();
        // Picks the notify entry in the popup menu that the menu button opened.
        StandIns.clickPopupItem(R.id.item_notify);
        StandIns.waitUntil(() -> notifyDialog(main) != null
                && StandIns.web().requests.size() > requests, 10000);
        return notifyDialog(main);
    }

    private static Dialog notifyDialog(MainActivity main) {
        // Returns null until the dialog fragment with this tag exists and its dialog is showing.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("DeviceInputsNotificationDialog");
        Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
        return d != null && d.isShowing() ? d : null;
    }
}
