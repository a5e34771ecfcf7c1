package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ir.obrimex.radkituniversal.activities.AddSwitchesActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchesActivity;
import ir.obrimex.radkituniversal.activities.PickSwitchIconActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.TinyDB;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.stubs.board.Board;

/** ControlSwitchesActivity: on/off and momentary outputs on the board, adding outputs (AddSwitchesActivity), rename, icon, remove; screens without extras close; the appliance renamed and removed on the appliances page. */
@RunWith(RobolectricTestRunner.class)
public class SwitchControlTest {
    /**
     * ControlSwitchesActivity reads the room and appliance indexes from these extras; open passes
     * 0 and 0, the Hall lights saved in setUp.
     */
    static final String ROOM_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    static final String APPLIANCE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private Application app;
    private Board board;
    private ObrimexDevice device;

    @Before
    public void setUp() {
        app = StandIns.freshHome();
        // Turned on before any screen is built, so every screen here starts with admin view
        // enabled.
        Settings.setAdminViewEnabled(app, true);
        board = StandIns.board(6, 1);
        // Every output starts off, so each indicator starts red, and a relay mask of 0 later means
        // all outputs are off again.
        board.device().setRelayMask(0);
        // The device is saved first; the switches below refer to it by its serial number.
        device = StandIns.addDevice(board);
        Room room = new Room("Hall");
        Switches lights = new Switches("Lights");
        // Switch numbers are the board's output numbers; output 1 becomes list row 0 and output 2
        // becomes row 1.
        lights.addSwitch(new SwitchInfo(1, "Lamp", device.getSerialNumber()));
        lights.addSwitch(new SwitchInfo(2, "Door", device.getSerialNumber()));
        room.addAppliance(lights);
        DataProvider provider = DataProvider.getInstance(app);
        provider.getHome().addRoom(room);
        provider.saveHomeSynced();
        // On Robolectric's default mobile network the app uses only MQTT; Wi-Fi is needed for the
        // LAN link these tests wait on.
        StandIns.onWifi();
        StandIns.startConnectionService();
        StandIns.awaitLan(device);
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void tappingAnOutputTurnsItOnAndThenOff() throws Exception {
        Activity screen = open();
        // A red indicator shows the row is laid out with the output off, which is the starting
        // point for the taps.
        StandIns.awaitFrames(() -> indicator(screen, 0) == R.drawable.status_indicator_red);

        // Only the tapped output changes: relay 1 goes on and row 1, for output 2, stays red.
        icon(screen, 0).performClick();
        StandIns.awaitFrames(() -> indicator(screen, 0) == R.drawable.status_indicator_green);
        assertTrue(board.relay(1));
        assertEquals(R.drawable.status_indicator_red, indicator(screen, 1));

        icon(screen, 0).performClick();
        StandIns.awaitFrames(() -> indicator(screen, 0) == R.drawable.status_indicator_red);
        // After the second tap the mask is back to the 0 set in setUp.
        assertEquals(0, board.relayMask());
    }

    @Test
    public void applianceIsRenamedAndRemovedOnTheAppliancesPage() {
        MainActivity main = StandIns.startMain().get();
        // A one-slot array lets the wait condition store the grid it finds for the lines that
        // follow.
        RecyclerView[] grid = new RecyclerView[1];
        StandIns.awaitFrames(() -> (grid[0] = main.findViewById(R.id.recycler_view_appliances)) != null
                && grid[0].findViewHolderForAdapterPosition(0) != null);
        // A long press on the card opens its popup menu; clickPopupItem then taps an entry of it
        // as a finger would.
        grid[0].findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_layout).performLongClick();
        StandIns.clickPopupItem(R.id.item_rename);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.txtText)).setText("Hall lights");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The title shows the new name only after the grid rebinds, so the test waits for it
        // before reading the saved name.
        StandIns.awaitFrames(() -> "Hall lights".equals(((TextView) grid[0].findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.text_appliance_title)).getText().toString()));
        assertEquals("Hall lights", savedSwitches().getName());

        grid[0].findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_layout).performLongClick();
        StandIns.clickPopupItem(R.id.item_remove);
        StandIns.awaitFrames(() -> grid[0].getAdapter().getItemCount() == 0);
        // Removal must reach the home saved in TinyDB, leaving room 0 with no appliances.
        assertEquals(0, new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class).getRoom(0).getAllAppliances().size());
    }

    @Test
    public void momentaryOutputIsPushedAndReleased() throws Exception {
        Activity screen = open();
        StandIns.awaitFrames(() -> indicator(screen, 1) == R.drawable.status_indicator_red);
        // edit mode: the mode badge turns output 2 momentary; leaving edit mode saves it
        shadowOf(screen).clickMenuItem(R.id.item_edit);
        // The mode badge is shown only in edit mode, so the test waits until it is visible before
        // tapping it.
        StandIns.awaitFrames(() -> row(screen, 1).findViewById(R.id.image_switch_mode).getVisibility() == View.VISIBLE);
        row(screen, 1).findViewById(R.id.image_switch_mode).performClick();
        shadowOf(screen).clickMenuItem(R.id.item_edit);
        StandIns.idle();
        // Read from TinyDB, so the momentary mode must have been saved, not only changed on
        // screen.
        assertEquals(SwitchInfo.SwitchMode.MOMENTARY, savedSwitches().getSwitch(1).getSwitchMode());

        // A press must bring the board a command-6 frame naming output 2 in body[1], after which
        // relay 2 turns on; releasing must bring a command-1 frame for output 2 with body[2] 0.
        touch(icon(screen, 1), MotionEvent.ACTION_DOWN);
        assertNotNull(board.await(f -> f.command() == 6 && f.body[1] == 2, 5000));
        StandIns.waitUntil(() -> board.relay(2), 5000);
        touch(icon(screen, 1), MotionEvent.ACTION_UP);
        assertNotNull(board.await(f -> f.command() == 1 && f.body[1] == 2 && f.body[2] == 0, 5000));
        // After the release both the relay and the row go back to off.
        StandIns.awaitFrames(() -> !board.relay(2) && indicator(screen, 1) == R.drawable.status_indicator_red);
    }

    @Test
    public void outputsAreAddedRenamedGivenAnIconAndRemoved() throws Exception {
        Activity screen = open();
        // add output 3 through AddSwitchesActivity and its 6-channel panel
        shadowOf(screen).clickMenuItem(R.id.item_add);
        // The add menu starts AddSwitchesActivity for a result; Robolectric only records it, so
        // the picker is built from that intent.
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddSwitchesActivity.class.getName(), add.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(AddSwitchesActivity.class, add.intent).setup().get();
        StandIns.awaitFrames(() -> picker.findViewById(R.id.recycler_view_switch_list) != null);
        RecyclerView channels = picker.findViewById(R.id.recycler_view_switch_list);
        // Position 2 is the third channel of the panel, which becomes output 3.
        StandIns.awaitFrames(() -> channels.findViewHolderForAdapterPosition(2) != null);
        channels.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_switch_toggle).performClick();
        picker.findViewById(R.id.add_fab).performClick();
        // The add button finishes the picker with its result, which returnResult then gives to the
        // control screen.
        assertTrue(picker.isFinishing());
        returnResult(screen, add, picker);
        StandIns.awaitFrames(() -> list(screen).getAdapter().getItemCount() == 3 && row(screen, 2) != null);
        // A new output starts with its number as its title.
        assertEquals("3", ((TextView) row(screen, 2).findViewById(R.id.text_title)).getText().toString());
        assertEquals(3, savedSwitches().getSwitch(2).getSwitchNo());
        assertEquals(device.getSerialNumber(), savedSwitches().getSwitch(2).getDeviceSerial());

        // rename it
        icon(screen, 2).performLongClick();
        StandIns.clickPopupItem(R.id.item_rename_switch);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.txtText)).setText("Porch");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.awaitFrames(() -> "Porch".equals(((TextView) row(screen, 2).findViewById(R.id.text_title)).getText().toString()));
        assertEquals("Porch", savedSwitches().getSwitch(2).getSwitchName());

        // give it icon 5 through PickSwitchIconActivity
        icon(screen, 2).performLongClick();
        StandIns.clickPopupItem(R.id.item_change_icon);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity icons = Robolectric.buildActivity(PickSwitchIconActivity.class, pick.intent).setup().get();
        RecyclerView grid = icons.findViewById(R.id.recycler_view_icons);
        // Position 4 is the fifth icon, saved as "switch_icon_5".
        StandIns.awaitFrames(() -> grid.findViewHolderForAdapterPosition(4) != null);
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.action_layout).performClick();
        // Picking an icon finishes the picker at once; its result is then passed back.
        assertTrue(icons.isFinishing());
        returnResult(screen, pick, icons);
        assertEquals("switch_icon_5", savedSwitches().getSwitch(2).getSwitchIcon());

        // remove it
        icon(screen, 2).performLongClick();
        StandIns.clickPopupItem(R.id.item_remove_switch);
        // Removing the added output leaves the two outputs from setUp.
        StandIns.awaitFrames(() -> list(screen).getAdapter().getItemCount() == 2);
        assertEquals(2, savedSwitches().getAllSwitches().size());
    }

    @Test
    public void screenOpenedWithoutExtrasClosesItself() {
        // Only create is run: with no extras the screen finishes itself there. It is destroyed
        // here because startMain did not build it, so close does not cover it.
        ActivityController<ControlSwitchesActivity> switches = Robolectric.buildActivity(ControlSwitchesActivity.class).create();
        assertTrue(switches.get().isFinishing());
        switches.destroy();
    }

    // ------------------------------------------------------------------ helpers


    private Activity open() {
        // Index 0 and 0 select the first room's first appliance.
        Intent intent = new Intent(app, ControlSwitchesActivity.class)
                .putExtra(ROOM_KEY, 0).putExtra(APPLIANCE_KEY, 0);
        Activity screen = Robolectric.buildActivity(ControlSwitchesActivity.class, intent).setup().get();
        // Without item animations, changed rows are rebound in place, so lookups by position see
        // settled rows.
        list(screen).setItemAnimator(null);
        StandIns.idle();
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler_view_switches);
    }

    private static View row(Activity screen, int pos) {
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForAdapterPosition(pos);
        // Null while the row at that position is not laid out.
        return holder == null ? null : holder.itemView;
    }

    private static ImageView icon(Activity screen, int pos) {
        return row(screen, pos).findViewById(R.id.image_switch_icon);
    }

    /**
     * Gives the resource the indicator's drawable was made from, or 0 while the row is not laid
     * out, so wait conditions stay false instead of throwing.
     */
    private static int indicator(Activity screen, int pos) {
        View row = row(screen, pos);
        if (row == null) return 0;
        ImageView view = row.findViewById(R.id.image_switch_indicator);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Switches savedSwitches() {
        // Reads TinyDB on each call, so it shows only what has been persisted.
        HomeRoot saved = new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class);
        return (Switches) saved.getRoom(0).getAppliance(0);
    }

    private static void touch(View view, int action) {
        // A single event at (1, 1), inside the view; idling afterwards runs whatever the touch
        // handler posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        StandIns.idle();
    }

    /** Hands a finished screen's result to the screen that started it. */
    static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        // Passes the finished screen's result code and intent to the caller as though Android
        // delivered them.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        StandIns.idle();
    }
}
