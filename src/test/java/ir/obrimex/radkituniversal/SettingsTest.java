/*
 * Drives MainActivity's settings page under Robolectric, with a home that holds one saved board
 * device, and checks what each control writes to Settings, to the saved home and to the screen.
 * Each test reaches the page through startOnSettings, which runs the main looper after launch and
 * again after the settings tab is tapped, so the page's views exist before they are clicked.
 * Dialogs are answered by fillPasswords and answerTextDialog, which fill the fields and press
 * accept on the latest shown dialog. Every test starts from a fresh home and ends with the screens
 * and the connection service closed.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import ir.obrimex.radkituniversal.activities.AboutActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.TinyDB;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;

/** Settings page: app password, admin view behind it, About and factory reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application; Settings reads and writes here go to the same app the
     * activities use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Must come before addDevice, which saves the device through the DataProvider this call
        // binds to this test's app.
        StandIns.freshHome();
        // A home with a device counts as past its first run, so MainActivity opens straight onto
        // its main screen.
        StandIns.addDevice(StandIns.board(5, 1));
    }

    @After
    public void tearDown() {
        // Destroys the MainActivity from startMain, stops the service and waits for the background
        // save, so nothing leaks into the next test.
        StandIns.close();
    }

    @Test
    public void passwordIsEnabledAndChangedOnlyWithTheOldOne() {
        MainActivity activity = startOnSettings();
        activity.findViewById(R.id.settings_switch_password).performClick();
        assertTrue(Settings.isUserPassEnabled(app));
        // The toast that follows enabling shows the default password text.
        assertEquals(app.getString(R.string.pass_default_show), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.settChangePass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong old password keeps "1234", the password in force, and leaves the dialog open so
        // the user can try again.
        fillPasswords(dialog, "0000", "5678");
        assertEquals(app.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", Settings.getUserPassword(app));
        assertTrue(dialog.isShowing());

        // The same open dialog is reused: with the right old password the new one is saved and the
        // dialog closes.
        fillPasswords(dialog, "1234", "5678");
        assertEquals(app.getString(R.string.pass_succ_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("5678", Settings.getUserPassword(app));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adminViewOpensOnlyWithThePassword() {
        // Admin view starts off, so the backup row is hidden until the password is given.
        Settings.setAdminViewEnabled(app, false);
        MainActivity activity = startOnSettings();
        View adminSwitch = activity.findViewById(R.id.settings_switch_admin);
        View backup = activity.findViewById(R.id.settCreateBackup);
        assertEquals(View.GONE, backup.getVisibility());

        // The switch does not turn on by itself; it asks for the password in a text dialog, and a
        // wrong answer leaves it unchecked.
        adminSwitch.performClick();
        answerTextDialog("9999");
        assertEquals(app.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isAdminViewEnabled(app));
        assertEquals(View.GONE, backup.getVisibility());
        assertFalse(((Switch) adminSwitch).isChecked());

        adminSwitch.performClick();
        // "1234" is the password in force, because nothing in this test changes it.
        answerTextDialog("1234");
        assertTrue(Settings.isAdminViewEnabled(app));
        assertEquals(View.VISIBLE, backup.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settResetFactory).getVisibility());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        MainActivity activity = startOnSettings();
        activity.findViewById(R.id.settAbout).performClick();

        // Robolectric records the started intent rather than opening the screen, so the test
        // builds AboutActivity from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.app_name),
                ((TextView) about.findViewById(R.id.text_app_name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.text_app_version)).getText().toString().contains("1.0"));
    }

    @Test
    public void factoryResetEmptiesTheHome() {
        // A room and a changed password are set up first, so the reset can be seen clearing the
        // first and restoring the second.
        DataProvider.getInstance(app).getHome().addRoom(new Room("Hall"));
        DataProvider.getInstance(app).saveHomeSynced();
        Settings.setUserPassword(app, "5678");
        MainActivity activity = startOnSettings();

        activity.findViewById(R.id.settResetFactory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();

        // Reads the home straight from TinyDB, so what was persisted is checked apart from
        // DataProvider's copy in memory, which the next checks cover.
        HomeRoot saved = new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class);
        assertTrue(saved.getAllRooms().isEmpty());
        assertTrue(saved.getAllDevices().isEmpty());
        assertTrue(DataProvider.getInstance(app).getHome().getAllRooms().isEmpty());
        assertEquals("1234", Settings.getUserPassword(app));
        assertTrue(activity.isFinishing());
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Idling after each step lets the posted start and tab-switch work run before the page's views
     * are looked up.
     */
    private MainActivity startOnSettings() {
        MainActivity activity = StandIns.startMain().get();
        StandIns.idle();
        activity.findViewById(R.id.nav_main).findViewById(R.id.nav_settings).performClick();
        StandIns.idle();
        return activity;
    }

    /**
     * The new password goes into both the new and the repeat field, so only the old password
     * decides the outcome. No idling is done, so the toast and the dialog's state are read right
     * after the click.
     */
    private static void fillPasswords(Dialog dialog, String old, String fresh) {
        ((EditText) dialog.findViewById(R.id.txtOldPass)).setText(old);
        ((EditText) dialog.findViewById(R.id.txtNewPass)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.txtNewPassRep)).setText(fresh);
        dialog.findViewById(R.id.btnDialogAccept).performClick();
    }

    private static void answerTextDialog(String text) {
        // Idling first lets the dialog that the switch click posted appear before it is fetched;
        // idling afterwards applies the answer.
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
    }
}
