/*
 * Tests creating, listing, deleting, sharing and restoring backups against the web service.
 * Backups are keyed by an API key unique to each test instance, so different tests never see each
 * other's backups. Each test starts from StandIns.freshHome(), saves a home with one room through
 * DataProvider, opens settings in MainActivity, and reads the service's copies back with
 * web.backups(key). The listing test seeds two backups directly, then deletes, shares and restores
 * through each row's popup menu. Finally it re-reads the home from the restored preferences file.
 * Without a key, both creating and listing must show the sign-in toast and send no request.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import ir.obrimex.radkituniversal.activities.BackupsActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.stubs.web.WebServices;

/** Backups: create from settings (upload), list, restore, delete and share (BackupsActivity); refused without sign-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final WebServices web = StandIns.web();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A random key for each test instance keeps this test's backups apart on the service.
     */
    private final String key = "t6-" + UUID.randomUUID();

    @Before
    public void freshHome() {
        StandIns.freshHome();
    }

    @After
    public void closeScreens() {
        StandIns.close();
    }

    @Test
    public void createBackupFromSettingsUploadsTheHome() throws Exception {
        // Signing in here only means storing the key, which the upload uses to address the backup.
        Settings.setUserApiKey(context, key);
        saveHomeWithRoom("Kitchen");
        MainActivity main = openSettings();

        main.findViewById(R.id.settCreateBackup).performClick();
        StandIns.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtText)).setText("villa");
        ((CheckBox) dialog.findViewById(R.id.checkbox_id)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StandIns.waitUntil(() -> "پشتیبان آپلود شد".equals(ShadowToast.getTextOfLatestToast()), 10000);
        List<WebServices.Backup> backups = web.backups(key);
        assertEquals(1, backups.size());
        // The name is a four-digit year, two-digit month and day, an underscore, the typed name
        // and _bf; the assertion message shows the actual name.
        assertTrue(backups.get(0).name, backups.get(0).name.matches("\\d{4}-\\d\\d-\\d\\d_villa_bf"));
        String saved = new String(backups.get(0).content, StandardCharsets.UTF_8);
        assertTrue(saved.contains("Kitchen"));
        // The quotes appear as &quot; because the saved content is the XML preferences file, where
        // they are escaped.
        assertTrue("the limited flag is saved in the backup", saved.contains("isLimitedBackup&quot;:true"));
        assertFalse(DataProvider.getInstance(context).getHome().isLimitedBackup());
    }

    @Test
    public void backupsAreListedSharedDeletedAndRestored() throws Exception {
        Settings.setUserApiKey(context, key);
        saveHomeWithRoom("Kitchen");
        // The first backup is the current preferences file, holding Kitchen, and the second is an
        // empty map; the home is then changed so that restoring the first shows up.
        web.putBackup(key, "2024-01-01_first_bf", Files.readAllBytes(homeFile().toPath()));
        web.putBackup(key, "2024-02-02_second_bf", "<map/>".getBytes(StandardCharsets.UTF_8));
        saveHomeWithRoom("Garage and a longer name");

        MainActivity main = openSettings();
        main.findViewById(R.id.settManageBackup).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupsActivity.class.getName(), started.getComponent().getClassName());
        BackupsActivity activity = Robolectric.buildActivity(BackupsActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_backups);
        // Rows load asynchronously; both seeded backups must be listed within 10 s.
        StandIns.waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);

        // Row 1 is the second seeded backup, so deleting it leaves only the first on the service.
        pickRowMenuItem(list, 1, R.id.item_delete_backup);
        StandIns.waitUntil(() -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals(1, web.backups(key).size());
        assertEquals("2024-01-01_first_bf", web.backups(key).get(0).name);

        pickRowMenuItem(list, 0, R.id.item_share_backup);
        Dialog partner = ShadowDialog.getLatestDialog();
        ((EditText) partner.findViewById(R.id.txtText)).setText("0912 000 1122");
        ((androidx.appcompat.app.AlertDialog) partner).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed number loses its spaces and its leading 0, so the share lands under the key
        // 9120001122.
        StandIns.waitUntil(() -> web.backups("9120001122").size() == 1, 10000);

        pickRowMenuItem(list, 0, R.id.item_restore_backup);
        // Restore asks for confirmation in a platform AlertDialog, not the androidx one that the
        // other dialogs use, and that dialog appears only after the download.
        StandIns.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // Confirming finishes the screen with RESULT_OK and IS_RELOAD_REQUIRED set, so the caller
        // knows to reload.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(BackupsActivity.IS_RELOAD_REQUIRED, false));

        // the app restarts: the preferences are read again from the restored file
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // With the cache dropped, the home is rebuilt from the restored file: one room named
        // Kitchen, replacing the longer-named room saved just before.
        DataProvider.invalidateData();
        HomeRoot home = DataProvider.getInstance(context).getHome();
        assertEquals(1, home.getAllRooms().size());
        assertEquals("Kitchen", home.getRoom(0).getName());
    }

    @Test
    public void withoutSignInBackupsAreRefused() {
        int before = web.requests.size();
        MainActivity main = openSettings();
        main.findViewById(R.id.settCreateBackup).performClick();
        StandIns.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtText)).setText("villa");
        // Tapping OK without a stored key must be refused before any upload starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        assertEquals("لطفا وارد حساب کاربری خود شوید", ShadowToast.getTextOfLatestToast());

        // Reset so that the next assertion can only see a toast raised by opening the list screen.
        ShadowToast.reset();
        Robolectric.buildActivity(BackupsActivity.class).setup();
        assertEquals("لطفا وارد حساب کاربری خود شوید", ShadowToast.getTextOfLatestToast());
        StandIns.idle();
        // Neither refusal may have reached the service.
        assertEquals(before, web.requests.size());
    }

    private void saveHomeWithRoom(String name) {
        DataProvider provider = DataProvider.getInstance(context);
        // The existing rooms are cleared, so the home holds exactly this one.
        provider.getHome().getAllRooms().clear();
        provider.getHome().addRoom(new Room(name));
        // The save is synchronous, so the preferences file is written before it is read or
        // uploaded.
        provider.saveHomeSynced();
    }

    private File homeFile() {
        // The app's default preferences XML, found under shared_prefs next to the files directory.
        return new File(context.getFilesDir().getParent(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
    }

    private MainActivity openSettings() {
        MainActivity main = StandIns.startMain().get();
        main.findViewById(R.id.nav_settings).performClick();
        StandIns.idle();
        return main;
    }

    /** Taps the row's menu button and the item of its popup menu. */
    private static void pickRowMenuItem(RecyclerView list, int row, int itemId) {
        // RecyclerView creates view holders only after measure and layout; without this 1080×1920
        // pass, findViewHolderForAdapterPosition could return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menu_button).performClick();
        StandIns.idle();
        // The popup opened by the row's menu button is answered with the requested item.
        StandIns.clickPopupItem(itemId);
    }
}
