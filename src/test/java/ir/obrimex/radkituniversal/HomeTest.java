/*
 * Drives MainActivity's home page under Robolectric: rooms are added, renamed and removed,
 * appliances added to a room and opened from its grid, and a room's wallpaper set through the
 * camera permission and image cropper. Each test starts from a fresh home with admin view on and
 * one saved device, seeds any rooms through DataProvider, starts the activity, then acts through
 * the toolbar menu, tab long-clicks, dialogs and grid tiles. Results are checked in the stored
 * home read through saved(), in the views, and in the activities started. Grids are measured and
 * laid out at 480x1600 by layout() before their view holders are looked up.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import ir.obrimex.radkituniversal.activities.ControlDimmerActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.TinyDB;
import ir.obrimex.radkituniversal.fragments.AppliancesFragment;
import ir.obrimex.radkituniversal.fragments.HomeFragment;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.utils.Constants;

/** Home page: add, rename and remove a room, add an appliance, open an appliance's screen, a room's wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Taken from Robolectric at construction; each test gets its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.freshHome();
        Settings.setAdminViewEnabled(app, true);
        // A saved device is present before every test.
        StandIns.addDevice(StandIns.board(5, 1));
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void roomIsAddedAndRenamedFromItsTab() {
        MainActivity activity = start();
        menu(activity, R.id.item_add_room);
        answerTextDialog("Kitchen");

        TabLayout tabs = activity.findViewById(R.id.home_tab);
        // The new room is the only room, so one tab is expected.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Kitchen", tabs.getTabAt(0).getText().toString());
        assertEquals("Kitchen", saved().getRoom(0).getName());

        // A long click on the tab opens the popup with the rename item.
        assertTrue(tabs.getTabAt(0).view.performLongClick());
        StandIns.idle();
        StandIns.clickPopupItem(R.id.item_rename);
        answerTextDialog("Hall");

        assertEquals("Hall", tabs.getTabAt(0).getText().toString());
        assertEquals("Hall", saved().getRoom(0).getName());
    }

    @Test
    public void applianceOfAChosenTypeIsAddedToTheSelectedRoom() {
        seedRoom("Hall");
        MainActivity activity = start();
        menu(activity, R.id.item_add_appliance);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_add_appliance).getVisibility());

        int switchesPosition = 0;
        List<Appliance> types = Constants.ApplianceChooseListProvider.getChooseAppliances();
        while (!(types.get(switchesPosition) instanceof Switches)) switchesPosition++;
        RecyclerView grid = activity.findViewById(R.id.recycler_view_choose_appliances);
        // Without a measured and laid-out window the grid has no view holders and
        // findViewHolderForAdapterPosition returns null.
        layout(activity);
        grid.findViewHolderForAdapterPosition(switchesPosition).itemView
                .findViewById(R.id.action_layout).performClick();
        answerTextDialog("Lamps");

        Appliance added = saved().getRoom(0).getAppliance(0);
        assertTrue(added instanceof Switches);
        assertEquals("Lamps", added.getName());
        // The selection layout closes once the appliance is named.
        assertFalse(((HomeFragment) page(activity)).isSelectAppliancesLayoutOpen());
        // Count 1 matches the grid of the room page that now holds the one appliance.
        assertEquals(1, roomGrid(activity, 1).getAdapter().getItemCount());
    }

    @Test
    public void selectedRoomIsRemovedAfterConfirmation() {
        seedRoom("A");
        // Room B, at index 1, has a wallpaper and custom posters are on, so removal has a
        // wallpaper to deal with.
        seedRoom("B").setWallpaper("r1_bg.png");
        Settings.setCustomBackPoster(app, true);
        MainActivity activity = start();
        ((TabLayout) activity.findViewById(R.id.home_tab)).getTabAt(1).select();
        StandIns.idle();
        menu(activity, R.id.item_remove_room);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();

        assertEquals(1, saved().getAllRooms().size());
        assertEquals("A", saved().getRoom(0).getName());
        // Removal finishes the activity and starts MainActivity again, so the next started
        // activity is checked.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applianceTileOpensItsControlScreen() {
        seedRoom("A").addAppliance(new Switches("S"));
        Room room = seedRoom("B");
        room.addAppliance(new Switches("S2"));
        // Room B holds S2 at position 0 and the dimmer D at position 1.
        room.addAppliance(new Dimmer("D"));
        MainActivity activity = start();
        ((TabLayout) activity.findViewById(R.id.home_tab)).getTabAt(1).select();
        StandIns.idle();

        // Room A holds one appliance and room B two, so count 2 picks B's grid.
        RecyclerView grid = roomGrid(activity, 2);
        // Tapping position 1, the dimmer, must open the dimmer control screen with room index 1
        // and appliance index 1.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.action_layout).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlDimmerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY", -1));
        assertEquals(1, intent.getIntExtra("ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY", -1));
    }

    @Test
    public void roomWallpaperIsAskedForCameraThenCroppedScaledAndSaved() throws Exception {
        seedRoom("A");
        MainActivity activity = start();
        menu(activity, R.id.item_edit_appearance);
        // the camera permission's answer comes back to the home page, which then opens the cropper
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        StandIns.idle();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        // the cropper's own screen: gallery from its source dialog, a 960x540 picture, crop
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 960x540 PNG is written to the cache so the gallery result has a real file.
            Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric has no EGL, where the cropper looks up its largest texture once: its own default is set
        Field maxTexture = Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize");
        maxTexture.setAccessible(true);
        // Setting the static field through reflection, before the cropper starts, means the
        // missing lookup is never needed.
        maxTexture.setInt(null, 2048);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        StandIns.idle();
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        // Answers the gallery request with the picked file's URI.
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CropImageView view = cropper.findViewById(com.canhub.cropper.R.id.cropImageView);
        // The image loads in the background, so the test waits up to 15000 ms for the view to hold
        // it.
        StandIns.waitUntil(() -> view.getImageUri() != null, 15000);
        shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
        StandIns.waitUntil(cropper::isFinishing, 15000);
        // Passes the cropper's result code and data back to MainActivity as the answer to the crop
        // request.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        StandIns.idle();

        // The file is named after the room index: room 0 gives r0_bg.png.
        assertEquals("r0_bg.png", saved().getRoom(0).getWallpaper());
        assertTrue(Settings.isCustomBackPoster(app));
        // The 960-pixel-wide picture is stored 480 pixels wide.
        assertEquals(480, BitmapFactory.decodeFile(new File(app.getFilesDir(), "r0_bg.png").getPath()).getWidth());
        // A back_poster.png file is written next to the room wallpaper.
        assertTrue(new File(app.getFilesDir(), "back_poster.png").exists());
    }

    private MainActivity start() {
        MainActivity activity = StandIns.startMain().get();
        // Lets pending main-looper work run so the home page and its toolbar menu exist before
        // tests use them.
        StandIns.idle();
        return activity;
    }

    private Room seedRoom(String name) {
        Room room = new Room(name);
        DataProvider.getInstance(app).getHome().addRoom(room);
        // Saved at once, so the activity started after seeding reads the room.
        DataProvider.getInstance(app).saveHomeSynced();
        return room;
    }

    /** The home as stored, read apart from the app's shared copy. */
    private HomeRoot saved() {
        return new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class);
    }

    /** Picks an item of the toolbar's inflated options menu, as a tap on it would. */
    private static void menu(MainActivity activity, int itemId) {
        StandIns.idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.homeToolbar)).getMenu().findItem(itemId);
        assertNotNull("menu item missing", item);
        // onMenuItemSelected with the options-panel feature stands for a tap; true means the item
        // was handled.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        StandIns.idle();
    }

    private static void answerTextDialog(String text) {
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must be showing, so a dialog left over from earlier is not answered by
        // mistake.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txtText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
    }

    private static Fragment page(MainActivity activity) {
        // The fragment shown in frame_main, the home page here.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    private static void layout(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact specs force this size whatever the views ask for, so every grid is measured and
        // laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        StandIns.idle();
    }

    /** The laid-out appliance grid of the room page holding that many appliances. */
    private static RecyclerView roomGrid(MainActivity activity, int count) {
        layout(activity);
        // Among the home page's child fragments, only appliance pages with a view are checked; the
        // first whose grid has exactly count items is returned.
        for (Fragment f : page(activity).getChildFragmentManager().getFragments()) {
            if (!(f instanceof AppliancesFragment) || f.getView() == null) continue;
            RecyclerView grid = f.getView().findViewById(R.id.recycler_view_appliances);
            if (grid.getAdapter().getItemCount() == count) return grid;
        }
        // Fails with the count when no room page matches it.
        throw new AssertionError("no room page with " + count + " appliances");
    }
}
