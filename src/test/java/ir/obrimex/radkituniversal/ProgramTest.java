package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import ir.obrimex.radkituniversal.activities.AddProgramActivity;
import ir.obrimex.radkituniversal.activities.SelectSwitchActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.fragments.ProgrammingFragment;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.DeviceState;

/** Programs: add (AddProgramActivity with the switch picker), list from the device (tab 1), remove, refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    private Board board;
    private Context context;
    /**
     * Kept so the helpers can reach the hosted fragments and the main activity's queue of
     * activities started for a result.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Each test starts from an empty home, so only the room and device added below exist.
        context = StandIns.freshHome();
        board = StandIns.board(13, 1);
        // The board is registered as a home device before the switch that names its serial is
        // saved.
        StandIns.addDevice(board);
        Room room = new Room("Hall");
        Switches switches = new Switches("Lights");
        // The only switch in the home is output 3, so the picker's row 0 is this switch and the
        // stored frame must carry 3 as its output.
        switches.addSwitch(new SwitchInfo(3, "L3", board.config.serial));
        room.addAppliance(switches);
        DataProvider provider = DataProvider.getInstance(context);
        provider.getHome().addRoom(room);
        // The home is saved before MainActivity starts, so the activity sees the room and switch.
        provider.saveHomeSynced();
        // Admin view is on because removal below goes through the admin long-press menu.
        Settings.setAdminViewEnabled(context, true);
        // Cleared after the setup traffic, so the first await in a test only matches frames sent
        // once the program tab opens.
        board.received.clear();

        // setSelectedItemId switches MainActivity to the scheduling section, and the idle lets its
        // fragment transaction run before the tabs are looked up.
        main = StandIns.startOnLan(board);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_main)).setSelectedItemId(R.id.nav_scheduling);
        StandIns.idle();
        TabLayout tabs = main.get().findViewById(R.id.scheduling_tab);
        // Tab 1 holds ProgrammingFragment; opening it sends the program-list request that
        // addListAndRemoveProgram awaits first.
        tabs.getTabAt(1).select();
        StandIns.idle();
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void addListAndRemoveProgram() throws Exception {
        // tab 1 asks the board for its programs (3-1)
        assertNotNull(board.await(f -> f.command() == 3 && f.body.length > 1 && f.body[1] == 1, 5000));
        // The board may already hold programs, so the expected count and the new program's index
        // are taken relative to this size.
        int before = board.programs().size();

        AddProgramActivity add = openAddProgram();
        ((EditText) add.findViewById(R.id.program_title)).setText("Morning");
        ((NumberPicker) add.findViewById(R.id.number_hour)).setValue(7);
        ((NumberPicker) add.findViewById(R.id.number_minute)).setValue(30);
        ((ViewGroup) add.findViewById(R.id.mstb_week)).getChildAt(5).performClick();       // Saturday
        ((ViewGroup) add.findViewById(R.id.mstb_day_friday)).getChildAt(0).performClick(); // Friday
        // The picked switch gives the program its single command; without it OK is refused, as the
        // second test shows.
        pickSwitch(add);
        shadowOf(add).clickMenuItem(R.id.item_ok);
        // Finishing means the name and command checks passed and a result was set.
        assertTrue(add.isFinishing());
        // openAddProgram only peeked, so the intent is still queued; taking it here gives the
        // request code that receiveResult needs.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main activity gets AddProgramActivity's result as if that activity had returned, and
        // this result starts the send to the board.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        StandIns.idle();

        // Sending and storing run asynchronously, so the test polls for one more stored program.
        StandIns.waitUntil(() -> board.programs().size() == before + 1, 5000);
        // The new program is appended, so it sits at index before.
        DeviceState.StoredProgram stored = board.programs().get(before);
        assertEquals("Morning", stored.name);
        assertEquals(7, stored.hour);
        assertEquals(30, stored.minute);
        // Two day buttons were clicked, and 0x41 has exactly two bits set (1 and 64), one per
        // chosen day.
        assertEquals(0x41, stored.days);
        assertEquals(3, stored.frame[1]); // output 3
        assertEquals(1, stored.frame[2]); // on

        // the list shows what the board answered
        RecyclerView list = programList();
        // The list is refilled from the board's answer, which arrives later, so its count is
        // polled.
        StandIns.waitUntil(() -> list.getAdapter().getItemCount() == before + 1, 5000);
        View row = row(list, before);
        // startsWith is used because the row's name text may carry more than the bare title.
        assertTrue(((TextView) row.findViewById(R.id.text_name)).getText().toString().startsWith("Morning"));
        // The hour 7 and minute 30 set on the pickers show zero-padded as two digits each.
        assertEquals("07:30", ((TextView) row.findViewById(R.id.text_time)).getText().toString());

        // remove: admin long-press -> remove_menu -> 2 [id]
        assertTrue(row.findViewById(R.id.action_layout).performLongClick());
        // The idle lets the popup menu open before its item is clicked.
        StandIns.idle();
        StandIns.clickPopupItem(R.id.item_remove);
        // The remove request is a two-byte body whose second byte is the stored program's id.
        assertNotNull(board.await(f -> f.command() == 2 && f.body.length == 2 && f.body[1] == stored.id, 5000));
        // Both the board's store and the list must drop back to the starting count.
        StandIns.waitUntil(() -> board.programs().size() == before && list.getAdapter().getItemCount() == before, 5000);
    }

    @Test
    public void programWithoutNameOrCommandIsRefused() throws Exception {
        // First attempt: a command but no title.
        AddProgramActivity add = openAddProgram();
        pickSwitch(add);
        shadowOf(add).clickMenuItem(R.id.item_ok);
        // The no_program_name toast is shown, and the activity stays open.
        assertEquals(context.getString(R.string.no_program_name), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // Second attempt: a title but no command, on a fresh activity from the same queued intent.
        AddProgramActivity empty = openAddProgram();
        ((EditText) empty.findViewById(R.id.program_title)).setText("Nothing");
        shadowOf(empty).clickMenuItem(R.id.item_ok);
        assertEquals(context.getString(R.string.no_program_command), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        // A refused save sets no result intent.
        assertNull(shadowOf(empty).getResultIntent());
    }

    // ------------------------------------------------------------------ helpers

    private ProgrammingFragment programmingFragment() {
        // frame_main hosts the scheduling fragment, and the tab pages are its child fragments.
        Fragment scheduling = main.get().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        for (Fragment f : scheduling.getChildFragmentManager().getFragments())
            if (f instanceof ProgrammingFragment) return (ProgrammingFragment) f;
        // Fails the test if tab 1's fragment was never created.
        throw new AssertionError("no ProgrammingFragment");
    }

    private RecyclerView programList() {
        // The program list reuses the id recycler_view_appliances inside ProgrammingFragment's
        // view.
        return programmingFragment().getView().findViewById(R.id.recycler_view_appliances);
    }

    private static View row(RecyclerView rv, int pos) {
        // Idling first lets pending layout run, so holders exist for bound rows.
        StandIns.idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
        // A null holder means the row was not laid out, for example when the adapter has fewer
        // items.
        assertNotNull("row " + pos, holder);
        return holder.itemView;
    }

    private AddProgramActivity openAddProgram() {
        // The fragment must exist before item_add is clicked, since the click is expected to start
        // AddProgramActivity.
        assertNotNull(programmingFragment());
        shadowOf(main.get()).clickMenuItem(R.id.item_add);
        // Peek leaves the intent queued, so the caller can later take it with its request code.
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(AddProgramActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the screen is built from the recorded
        // intent and set up through resume.
        return Robolectric.buildActivity(AddProgramActivity.class, intent).setup().get();
    }

    /** FAB -> SelectApplianceDialog (room 0, appliance 0) -> SelectSwitchActivity (switch on) -> its result back. */
    private void pickSwitch(AddProgramActivity add) {
        // The FAB opens the appliance selection dialog.
        add.findViewById(R.id.plus_fab).performClick();
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner rooms = dialog.findViewById(R.id.spinner_room);
        rooms.setSelection(0);
        // The listener is called by hand with position 0, so the appliance spinner is filled for
        // room 0 now.
        rooms.getOnItemSelectedListener().onItemSelected(rooms, null, 0, 0);
        ((Spinner) dialog.findViewById(R.id.spinner_appliance)).setSelection(0);
        // OK in the dialog starts SelectSwitchActivity for the chosen appliance.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(SelectSwitchActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectSwitchActivity.class, started.intent).setup().get();
        // Tapping the icon of row 0 turns the L3 switch on as the command to program.
        row(select.findViewById(R.id.recycler_view_switch_scenario), 0).findViewById(R.id.image_switch_icon).performClick();
        StandIns.idle();
        shadowOf(select).clickMenuItem(R.id.item_ok);
        assertTrue(select.isFinishing());
        // The picker's result goes back to AddProgramActivity, which then shows the chosen switch.
        shadowOf(add).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        StandIns.idle();
        // The title shows the picked switch's name.
        assertEquals("L3", ((TextView) add.findViewById(R.id.text_title)).getText().toString());
    }

}
