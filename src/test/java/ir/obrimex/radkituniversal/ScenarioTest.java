/*
 * Tests scenarios end to end against a relay board that has a dimmer, a thermostat and a remote on
 * its bus, registered as a master device plus three bus devices. One room holds one appliance of
 * each kind in the order switches, dimmer, thermostat, remote, and pick uses these positions as
 * its indexes. A scenario is built through AddScenarioActivity and the Select* pickers, saved into
 * ScenarioFragment, edited, run and removed. The tests check the Gson-decoded commands, the frames
 * the board received, its outputs and the toasts. A run is checked once as a direct list per
 * device and once, with the remote's firmware lowered below 10, as single control frames.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertArrayEquals;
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
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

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

import java.util.Arrays;
import java.util.List;

import ir.obrimex.radkituniversal.activities.AddScenarioActivity;
import ir.obrimex.radkituniversal.activities.SelectCustomRemoteActivity;
import ir.obrimex.radkituniversal.activities.SelectDimmerActivity;
import ir.obrimex.radkituniversal.activities.SelectRgbActivity;
import ir.obrimex.radkituniversal.activities.SelectSwitchActivity;
import ir.obrimex.radkituniversal.activities.SelectThermostatActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.fragments.ScenarioFragment;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.model.scenario.Scenario;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;
import ir.obrimex.radkituniversal.model.scenario.ScenarioItem;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;
import ir.obrimex.stubs.board.ReceivedFrame;

/** Scenarios: add (Select* pickers, delay), edit, run (direct list and one by one), remove, refusals, external and bus scenario. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {
    /**
     * Serials of the three bus slaves; the appliances, the bus devices and the awaited frame
     * targets all use them.
     */
    private static final String DIMMER = "500121", THERMOSTAT = "500122", REMOTE = "500123";
    /**
     * The remote button's stored code; a run must hand exactly these bytes to the remote slave.
     */
    private static final byte[] IR_CODE = {0x49, 1, 2, 3, 4, 5};

    private Board board;
    private Context context;
    private ActivityController<MainActivity> main;

    /** Board 12: a 6-channel relay box (firmware 15) with a dimmer, a thermostat and a remote on its bus. */
    private static synchronized Board board() throws Exception {
        // Reuses a board already started under this serial; synchronized so two callers cannot
        // both miss it and start it twice.
        Board b = Board.find(BoardConfig.preset(12, 1).serial);
        if (b != null) return b;
        // The first board of the started set is returned as the master.
        return Board.start(BoardConfig.preset(12, 1).firmware(15)
                .slave(4, DIMMER, 12).slave(5, THERMOSTAT, 12).slave(3, REMOTE, 12)).get(0);
    }

    @Before
    public void setUp() throws Exception {
        context = StandIns.freshHome();
        board = board();
        // Cleared so awaits only match frames sent during this test.
        board.received.clear();
        // The master is registered through StandIns; its slaves are added by hand below.
        ObrimexDevice master = StandIns.addDevice(board);
        DataProvider provider = DataProvider.getInstance(context);
        // Each slave becomes a BUS device that names the master's serial and carries the master's
        // tokens.
        for (BoardConfig.Slave s : board.config.slaves) {
            ObrimexDevice d = new ObrimexDevice();
            // The device type follows from the slave's code.
            d.setDeviceType(Constants.getDeviceTypeFromDeviceCode(s.code));
            d.setConnectionType(ObrimexDeviceConnectionType.BUS);
            d.setSerialNumber(s.serial);
            d.setFirmwareVersion(s.firmware);
            d.setBusMasterDeviceSerial(board.config.serial);
            d.setLocalToken(board.config.localToken);
            d.setInternetToken(board.config.internetToken);
            provider.getHome().addDevice(d);
        }
        Room room = new Room("Hall");
        Switches switches = new Switches("Lights");
        switches.addSwitch(new SwitchInfo(1, "L1", board.config.serial));
        switches.addSwitch(new SwitchInfo(2, "L2", board.config.serial));
        room.addAppliance(switches);
        // Room appliances go in at indexes 0 to 3 (switches, dimmer, thermostat, remote), matching
        // the appliance argument of pick.
        Dimmer dimmer = new Dimmer("Dim");
        dimmer.addOutput(new DimmerInfo(1, "D1", DIMMER));
        room.addAppliance(dimmer);
        Thermostat thermostat = new Thermostat("Heat");
        thermostat.addOutput(new ThermostatInfo(1, "T1", THERMOSTAT));
        room.addAppliance(thermostat);
        CustomRemote remote = new CustomRemote("TV");
        IrButton button = new IrButton("b1", "Power", REMOTE);
        // The button already has a code, so choosing it needs no learning.
        button.setButtonValue(IR_CODE);
        remote.getAllButtons().add(button);
        room.addAppliance(remote);
        provider.getHome().addRoom(room);
        provider.saveHomeSynced();
        // Admin view is enabled for the long-press menus used by edit, remove and the external and
        // bus scenario options.
        Settings.setAdminViewEnabled(context, true);

        main = StandIns.startOnLan(board);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_main)).setSelectedItemId(R.id.nav_scheduling);
        // The idle lets the scheduling section's fragments attach before scenarioFragment looks
        // them up.
        StandIns.idle();
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void addEditRunAndRemoveScenario() throws Exception {
        AddScenarioActivity add = openAddScenario();
        ((EditText) add.findViewById(R.id.scenario_title)).setText("Evening");
        // Each pick adds one command and checks the list has appliance + 1 entries, so the picks
        // must go in index order.
        pick(add, 0, SelectSwitchActivity.class, a -> clickRow(a.getWindow().getDecorView(), R.id.recycler_view_switch_scenario, 0, R.id.image_switch_icon), true);
        pick(add, 1, SelectDimmerActivity.class, a -> clickRow(a.getWindow().getDecorView(), R.id.recycler_view_switch_scenario, 0, R.id.switch_dimmer_on_off), true);
        pick(add, 2, SelectThermostatActivity.class, a -> clickRow(a.getWindow().getDecorView(), R.id.recycler_view_switch_scenario, 0, R.id.parent_layout), true);
        // The remote picker finishes on the tap alone, so no OK is clicked.
        pick(add, 3, SelectCustomRemoteActivity.class, a -> clickRow(a.getWindow().getDecorView(), R.id.recycler_view_switches, 0, R.id.image_switch_icon), false);
        // delay of the first command: 2 s (picker index 4) in DelayPickerDialog
        clickRow(add.getWindow().getDecorView(), R.id.recycler_view_scenario_commands, 0, R.id.text_view_delay_value);
        // The delay row's click opened DelayPickerDialog as the latest dialog.
        AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) delay.findViewById(R.id.number_delay)).setValue(4);
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // OK and result delivery, after which the scenario exists in the home.
        saveInto(add);

        // This is the home's own list, so later checks on scenarios.get(0) see the edit made
        // through the fragment.
        List<Scenario> scenarios = DataProvider.getInstance(context).getHome().getAllScenarios();
        assertEquals(1, scenarios.size());
        // Commands are stored as JSON and decoded with the list type the activity itself uses.
        List<ScenarioItem> items = new Gson().fromJson(scenarios.get(0).getCommands(), AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
        // The item types follow the order the appliances were picked.
        assertEquals(Arrays.asList("CLASS_SWITCHES_KEY", "CLASS_DIMMER_KEY", "CLASS_THERMOSTAT_KEY", "CLASS_CUSTOM_REMOTE_KEY"),
                Arrays.asList(items.get(0).getType(), items.get(1).getType(), items.get(2).getType(), items.get(3).getType()));
        // The delay is stored in milliseconds.
        assertEquals(2000, items.get(0).getDelay());
        assertEquals("Evening", tileTitle(0));

        // edit: rename through the edit screen
        popup(0, R.id.item_edit_scenario);
        // The edit menu item starts AddScenarioActivity for a result.
        ShadowActivity.IntentForResult edit = shadowOf(main.get()).getNextStartedActivityForResult();
        AddScenarioActivity editActivity = Robolectric.buildActivity(AddScenarioActivity.class, edit.intent).setup().get();
        // The edit screen opens filled with the saved title.
        assertEquals("Evening", ((EditText) editActivity.findViewById(R.id.scenario_title)).getText().toString());
        ((EditText) editActivity.findViewById(R.id.scenario_title)).setText("Night");
        shadowOf(editActivity).clickMenuItem(R.id.item_ok);
        // RESULT_OK is passed directly with the edit screen's result intent.
        shadowOf(main.get()).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editActivity).getResultIntent());
        StandIns.idle();
        // The same saved scenario is renamed in place, and its four commands stay.
        assertEquals("Night", scenarios.get(0).getName());
        assertEquals(4, new Gson().<List<ScenarioItem>>fromJson(scenarios.get(0).getCommands(), AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE).size());
        assertEquals("Night", tileTitle(0));

        // run, direct list (every device fw >= 10): one frame 7 per device, applied by each
        clickRow(scenarioFragment().getView(), R.id.recycler_view_appliances, 0, R.id.image_switch_icon);
        // Each of the four devices must get its own command 7 frame with a zero second byte.
        for (String serial : new String[]{board.config.serial, DIMMER, THERMOSTAT, REMOTE})
            assertNotNull("direct list for " + serial, board.await(f -> f.target.equals(serial) && f.command() == 7 && f.body[1] == 0, 5000));
        // Relay 1 on and the dimmer's first level at 255 show the switch and dimmer commands were
        // applied.
        StandIns.waitUntil(() -> board.relay(1) && board.slave(DIMMER).dimmerLevels()[0] == 255, 5000);
        assertArrayEquals(IR_CODE, board.slave(REMOTE).irSends().get(1).code); // item 0 is the wait placeholder
        // String.valueOf keeps contains from failing on a null while no toast has been shown yet.
        StandIns.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("سناریو را دریافت کرد"), 5000);

        // run, one by one (the remote's firmware < 10): control frames in the list's order
        board.received.clear();
        // Relay 1 is reset, so seeing it on again proves the second run.
        board.device().setRelayMask(0);
        // Firmware 9 is set on the live device object, so the next run sees it without a save.
        DataProvider.getInstance(context).getHome().getDeviceBySerial(REMOTE).setFirmwareVersion(9);
        clickRow(scenarioFragment().getView(), R.id.recycler_view_appliances, 0, R.id.image_switch_icon);
        // The one-by-one run sends one command 1 frame per item, four in all.
        StandIns.waitUntil(() -> board.received(1).size() >= 4, 10000);
        List<ReceivedFrame> sent = board.received(1);
        // The frames go out in the list's order: master, dimmer, thermostat, remote.
        assertEquals(Arrays.asList(board.config.serial, DIMMER, THERMOSTAT, REMOTE),
                Arrays.asList(sent.get(0).target, sent.get(1).target, sent.get(2).target, sent.get(3).target));
        // The first item's 2000 ms delay separates the first two frames; 1800 ms leaves slack for
        // timing.
        assertTrue(sent.get(1).time - sent.get(0).time >= 1800);
        // No direct list (command 7) is sent in this mode.
        assertTrue(board.received(7).isEmpty());
        StandIns.waitUntil(() -> board.relay(1), 3000);
        StandIns.waitUntil(() -> "پایان دستورات سناریو".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // remove
        popup(0, R.id.item_remove_scenario);
        // Removing drops the scenario from the home and from the list.
        assertTrue(DataProvider.getInstance(context).getHome().getAllScenarios().isEmpty());
        assertEquals(0, scenarioList().getAdapter().getItemCount());
    }

    @Test
    public void emptyTitleOrNoCommandIsRefused() throws Exception {
        // A command but no title: the save is refused with a toast, and the screen stays open.
        AddScenarioActivity add = openAddScenario();
        pick(add, 0, SelectSwitchActivity.class, a -> clickRow(a.getWindow().getDecorView(), R.id.recycler_view_switch_scenario, 0, R.id.image_switch_icon), true);
        shadowOf(add).clickMenuItem(R.id.item_ok);
        assertEquals("لطفا نام سناریو را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // A title but no command: the save is refused, no result is set, and nothing is added to
        // the home.
        AddScenarioActivity empty = openAddScenario();
        ((EditText) empty.findViewById(R.id.scenario_title)).setText("Nothing");
        shadowOf(empty).clickMenuItem(R.id.item_ok);
        assertEquals("لطفا دستورات سناریو را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        assertNull(shadowOf(empty).getResultIntent());
        assertTrue(DataProvider.getInstance(context).getHome().getAllScenarios().isEmpty());
    }

    @Test
    public void rgbWithNoOutputOpensItsPickerAndOkIsRefused() {
        Room hall = DataProvider.getInstance(context).getHome().getRoom(0);
        // The Rgb appliance is added with no outputs, as the last appliance of the hall.
        hall.addAppliance(new Rgb("Strip"));
        Intent intent = new Intent(context, SelectRgbActivity.class)
                .putExtra(SelectRgbActivity.EXTRA_ROOM_INDEX, 0)
                .putExtra(SelectRgbActivity.EXTRA_APPLIANCE_INDEX, hall.getAllAppliances().size() - 1);
        SelectRgbActivity rgb = Robolectric.buildActivity(SelectRgbActivity.class, intent).setup().get();
        // OK with nothing selected shows the refusal toast and keeps the picker open.
        shadowOf(rgb).clickMenuItem(R.id.item_ok);
        assertEquals("هیچ خروجی انتخاب نشده است!", ShadowToast.getTextOfLatestToast());
        assertFalse(rgb.isFinishing());
    }

    @Test
    public void externalAndBusScenarioAreAcknowledged() throws Exception {
        // The scenario is stored directly in the home rather than built through the screens.
        saveSwitchScenario();

        popup(0, R.id.item_add_ext_scenario);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input dialog is accepted as shown, with no value entered.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // This frame's second byte is 1, while the direct list of a normal run carries 0 there.
        assertNotNull(board.await(f -> f.command() == 7 && f.body[1] == 1, 5000));
        StandIns.waitUntil(() -> "به سناریو خارجی 1 اختصاص یافت".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The board now holds a scenario in slot 1.
        assertNotNull(board.device().scenarios().get(1));

        popup(0, R.id.item_add_bus_scenario);
        AlertDialog bus = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner devices = bus.findViewById(R.id.spinner_select_device);
        assertEquals(1, devices.getAdapter().getCount()); // only the master has firmware >= 15
        // The idle lets the bus dialog's device spinner settle before OK is pressed.
        StandIns.idle();
        bus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // The bus scenario goes to the master as a command 13 frame.
        assertNotNull(board.await(f -> f.target.equals(board.config.serial) && f.command() == 13, 5000));
        StandIns.waitUntil(() -> "به سناریو 1 تحت باس اختصاص یافت".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The board stores it in bus slot 1.
        assertNotNull(board.device().busScenarios().get(1));
    }

    // ------------------------------------------------------------------ helpers

    private interface Picker {
        /**
         * Lets pick take a picker action that may throw checked exceptions.
         */
        void pick(Activity a) throws Exception;
    }

    private ScenarioFragment scenarioFragment() {
        // frame_main hosts the scheduling fragment; ScenarioFragment is one of its child
        // fragments.
        Fragment scheduling = main.get().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        for (Fragment f : scheduling.getChildFragmentManager().getFragments())
            if (f instanceof ScenarioFragment) return (ScenarioFragment) f;
        throw new AssertionError("no ScenarioFragment");
    }

    private AddScenarioActivity openAddScenario() {
        assertNotNull(scenarioFragment());
        shadowOf(main.get()).clickMenuItem(R.id.item_add);
        // Peek leaves the intent queued for saveInto to take with its request code.
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(AddScenarioActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddScenarioActivity.class, intent).setup().get();
    }

    /** OK in AddScenarioActivity, its result handed back to the fragment that started it. */
    private void saveInto(AddScenarioActivity add) {
        shadowOf(add).clickMenuItem(R.id.item_ok);
        // Finishing shows both the title and command checks passed.
        assertTrue(add.isFinishing());
        // Takes the intent that openAddScenario peeked, keeping its request code for
        // receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        StandIns.idle();
    }

    /** FAB -> SelectApplianceDialog (room 0, appliance index) -> the real Select* screen -> its result back. */
    private void pick(AddScenarioActivity add, int appliance, Class<? extends Activity> select, Picker picker, boolean ok) throws Exception {
        add.findViewById(R.id.plus_fab).performClick();
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner rooms = dialog.findViewById(R.id.spinner_room);
        rooms.setSelection(0);
        // The listener is called by hand with position 0, so the appliance spinner is filled for
        // room 0 before its selection is set.
        rooms.getOnItemSelectedListener().onItemSelected(rooms, null, 0, 0);
        Spinner appliances = dialog.findViewById(R.id.spinner_appliance);
        // The spinner position equals the appliance's index in the room.
        appliances.setSelection(appliance);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(select.getName(), started.intent.getComponent().getClassName());
        // The Select* screen is built from the recorded intent, since Robolectric does not launch
        // it.
        Activity screen = Robolectric.buildActivity(select, started.intent).setup().get();
        StandIns.idle();
        picker.pick(screen);
        StandIns.idle();
        // OK is clicked only for pickers that do not finish on their own.
        if (ok) shadowOf(screen).clickMenuItem(R.id.item_ok);
        assertTrue(screen.isFinishing());
        // The picker's result is handed back, and AddScenarioActivity appends one command.
        shadowOf(add).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StandIns.idle();
        // Assumes the command list started with appliance entries, which holds only when picks go
        // in index order.
        assertEquals(appliance + 1, ((RecyclerView) add.findViewById(R.id.recycler_view_scenario_commands)).getAdapter().getItemCount());
    }

    private RecyclerView scenarioList() {
        // The scenario tiles reuse the id recycler_view_appliances inside ScenarioFragment's view.
        return scenarioFragment().getView().findViewById(R.id.recycler_view_appliances);
    }

    private static void clickRow(View root, int recyclerId, int pos, int viewId) {
        RecyclerView rv = root.findViewById(recyclerId);
        // Idling before lookup makes sure rows are laid out, and idling after the click lets its
        // effects run.
        StandIns.idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, holder);
        holder.itemView.findViewById(viewId).performClick();
        StandIns.idle();
    }

    private String tileTitle(int pos) {
        RecyclerView rv = scenarioList();
        StandIns.idle();
        // Reads the title of the bound tile at this position.
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.text_title)).getText().toString();
    }

    /** Admin long-press on a scenario tile, then an item of the scenario_item_menu popup (its list window). */
    private void popup(int pos, int itemId) throws Exception {
        RecyclerView rv = scenarioList();
        StandIns.idle();
        // The long-press must be handled, which needs admin view, or no popup opens.
        assertTrue(rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.image_switch_icon).performLongClick());
        StandIns.idle();
        // The idle above lets the popup open before the item is clicked through StandIns.
        StandIns.clickPopupItem(itemId);
    }

    /** A scenario of two switch commands of the relay box, added through the home as the fragment saves it. */
    private void saveSwitchScenario() {
        Gson gson = new Gson();
        // Output 1 on and output 2 off of the master, serialized the way the switch picker stores
        // commands.
        ScenarioItem on = new ScenarioItem("L1", "CLASS_SWITCHES_KEY",
                gson.toJson(new ScenarioCommandSwitch(new SwitchInfo(1, "L1", board.config.serial), true)), 500);
        ScenarioItem off = new ScenarioItem("L2", "CLASS_SWITCHES_KEY",
                gson.toJson(new ScenarioCommandSwitch(new SwitchInfo(2, "L2", board.config.serial), false)), 500);
        Scenario scenario = new Scenario("Ext", "app_scenario");
        // Serialized with the same list type the app decodes.
        scenario.setCommands(gson.toJson(Arrays.asList(on, off), AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE));
        scenario.setNumberOfExecutes(1);
        // Added to the live home directly, without AddScenarioActivity.
        DataProvider.getInstance(context).getHome().addScenario(scenario);
        // The adapter is not otherwise told about the direct add, so it is refreshed to show the
        // tile before popup uses it.
        scenarioList().getAdapter().notifyDataSetChanged();
        StandIns.idle();
    }
}
