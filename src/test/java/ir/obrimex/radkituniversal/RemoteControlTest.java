package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.obrimex.radkituniversal.activities.AddSwitchesActivity;
import ir.obrimex.radkituniversal.activities.ControlCameraActivity;
import ir.obrimex.radkituniversal.activities.ControlCustomRemote;
import ir.obrimex.radkituniversal.activities.ControlInputsActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchRemoteActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchScenarioActivity;
import ir.obrimex.radkituniversal.activities.ControlTvActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.TinyDB;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Camera;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.IrPair;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemoteInfo;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemoteInfo.SwitchRemoteType;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenario;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenarioInstance;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.DeviceState;

/** Switch scenario, switch remote, custom remote, TV, inputs and camera control screens against the stand-in board and LibVLC. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private Application app;
    /**
     * The last screen built by open, kept so a test can pause and resume it.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // Each test starts from a fresh home, with admin view enabled for the add and long-press
        // menus.
        app = StandIns.freshHome();
        Settings.setAdminViewEnabled(app, true);
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void switchScenarioSetsItsOutputsOnTheBoard() throws Exception {
        Board board = StandIns.board(8, 10);
        // Only output 3 is on before the scenario runs (mask 0b100).
        board.device().setRelayMask(0b100);
        String serial = board.config.serial;
        SwitchScenario scenarios = new SwitchScenario("Scenes");
        SwitchScenarioInstance evening = new SwitchScenarioInstance("Evening", serial);
        // The scenario turns output 1 on and output 3 off, so the frame carries mask 0b101
        // (outputs 1 and 3) and states 0b001 (only 1 on).
        evening.addSwitch(withStatus(new SwitchInfo(1, "1", serial), SwitchInfo.SwitchStatus.ON));
        evening.addSwitch(withStatus(new SwitchInfo(3, "3", serial), SwitchInfo.SwitchStatus.OFF));
        scenarios.addSwitchScenario(evening);
        Activity screen = open(ControlSwitchScenarioActivity.class, scenarios, board);

        // Traced: the high half is 0x0001 (bytes 0 and 1), the low half is 0x0005 (bytes 0 and 5),
        // so body[1..4] reads 0, 1, 0, 5 after the leading byte.
        row(screen, 0).findViewById(R.id.image_switch_icon).performClick();
        // 32-bit word: states of the outputs (high half), which outputs (low half)
        assertNotNull(board.await(f -> f.command() == 8 && f.body.length == 5
                && f.body[1] == 0 && f.body[2] == 1 && f.body[3] == 0 && f.body[4] == 5, 5000));
        // Applied to the old mask, output 3 goes off and output 1 on, giving 0b001.
        StandIns.waitUntil(() -> board.relayMask() == 0b001, 5000);
        // After the run the row's indicator goes back to gray; awaitFrames polls, since the row is
        // rebound asynchronously.
        StandIns.awaitFrames(() -> drawable(row(screen, 0), R.id.image_switch_indicator) == R.drawable.status_indicator_gray);
    }

    @Test
    public void statusAfterTheTappedScenarioIsRemovedLeavesTheScreenWorking() throws Exception {
        Board board = StandIns.board(8, 10);
        String serial = board.config.serial;
        SwitchScenario scenarios = new SwitchScenario("Scenes");
        // Scene n turns on output n, so scene 2 is the one whose effect (relay 2) is checked.
        for (int no = 1; no <= 2; no++) {
            SwitchScenarioInstance scene = new SwitchScenarioInstance("Scene " + no, serial);
            scene.addSwitch(withStatus(new SwitchInfo(no, "" + no, serial), SwitchInfo.SwitchStatus.ON));
            scenarios.addSwitchScenario(scene);
        }
        Activity screen = open(ControlSwitchScenarioActivity.class, scenarios, board);
        // Tapping row 1 runs scene 2, and relay 2 switching on shows the tap was handled before
        // the row is removed.
        row(screen, 1).findViewById(R.id.image_switch_icon).performClick();
        StandIns.waitUntil(() -> board.relay(2), 5000);
        row(screen, 1).findViewById(R.id.image_switch_icon).performLongClick();
        // The scene just tapped is removed through its long-press popup, so only scene 1 stays
        // saved.
        StandIns.clickPopupItem(R.id.item_remove_switch);
        assertEquals(1, ((SwitchScenario) savedAppliance()).getAllSwitchScenarios().size());

        // leaving and coming back asks the board for its status; its answer must not crash the screen
        int asked = board.received(3).size();
        // Pausing and resuming the screen makes it ask the board for status again; command 3
        // frames are counted to see that request.
        controller.pause().resume();
        StandIns.waitUntil(() -> board.received(3).size() > asked, 5000);
        // A fixed pause gives the board's answer time to arrive and be handled before the screen
        // is checked.
        Thread.sleep(300);
        StandIns.awaitFrames(() -> row(screen, 0) != null);
        // The remaining row is still shown, and only one row is left.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler_view_switches)).getAdapter().getItemCount());
    }

    @Test
    public void switchRemotePairLearnsItsCodesThenSendsOnAndOff() throws Exception {
        Board board = StandIns.board(7, 3);
        // Both codes start with the same byte and differ after it, so the sends can be told apart.
        byte[] offCode = {0x49, 1, 1, 1, 1, 1, 1, 1};
        byte[] onCode = {0x49, 2, 2, 2, 2, 2, 2, 2};
        // Codes are handed out in queue order, so the off key must be learned first and the on key
        // second.
        board.device().queueIrCode(offCode);
        board.device().queueIrCode(onCode);
        SwitchRemote remote = new SwitchRemote("Heater");
        // A single General switch gives row 0 one IR pair, read back by savedPair.
        remote.getAllSwitches().add(new SwitchRemoteInfo(0, "General", SwitchRemoteType.General, board.config.serial));
        Activity screen = open(ControlSwitchRemoteActivity.class, remote, board);

        // The off toggle has no code yet, so the tap opens the learn dialog instead of sending.
        row(screen, 0).findViewById(R.id.image_switch1_toggle).performClick();   // off, not learned
        learnThroughDialog(() -> savedPair().getOffValue() != null);
        row(screen, 0).findViewById(R.id.image_switch2_toggle).performClick();   // on, not learned
        learnThroughDialog(() -> savedPair().getOnValue() != null);
        assertArrayEquals(offCode, savedPair().getOffValue());
        assertArrayEquals(onCode, savedPair().getOnValue());

        // Baseline of sends; the learning steps above may already have recorded sends.
        int sent = board.device().irSends().size();
        // Now that both codes are stored, each tap sends one IR code.
        row(screen, 0).findViewById(R.id.image_switch1_toggle).performClick();
        StandIns.waitUntil(() -> board.device().irSends().size() == sent + 1, 5000);
        row(screen, 0).findViewById(R.id.image_switch2_toggle).performClick();
        StandIns.waitUntil(() -> board.device().irSends().size() == sent + 2, 5000);
        List<DeviceState.IrSend> sends = board.device().irSends();
        assertArrayEquals(offCode, sends.get(sent).code);
        assertArrayEquals(onCode, sends.get(sent + 1).code);
        assertTrue(sends.get(sent).matched && sends.get(sent + 1).matched);
        // On was sent last, so the on toggle's background ends green.
        StandIns.awaitFrames(() -> drawable(row(screen, 0), R.id.image_switch2_background) == R.drawable.switch_back_green);
    }

    @Test
    public void customRemoteButtonIsAddedLearnedAndSent() throws Exception {
        Board board = StandIns.board(7, 3);
        CustomRemote remote = new CustomRemote("Fan remote");
        Activity screen = open(ControlCustomRemote.class, remote, board);
        // Adds one button to the empty remote, assigned to the board chosen in the picker.
        addThroughPicker(screen);
        StandIns.awaitFrames(() -> row(screen, 0) != null);
        // The new button's serial is the board's own serial.
        assertEquals(board.config.serial, ((CustomRemote) savedAppliance()).getAllButtons().get(0).getDeviceSerial());

        // The new button has no value, so the first tap opens the learn dialog.
        row(screen, 0).findViewById(R.id.image_switch_icon).performClick();
        learnThroughDialog(() -> ((CustomRemote) savedAppliance()).getAllButtons().get(0).getButtonValue() != null);
        byte[] code = ((CustomRemote) savedAppliance()).getAllButtons().get(0).getButtonValue();

        // Baseline taken after learning, so exactly one new send is expected from the next tap.
        int sent = board.device().irSends().size();
        row(screen, 0).findViewById(R.id.image_switch_icon).performClick();
        StandIns.waitUntil(() -> board.device().irSends().size() == sent + 1, 5000);
        assertArrayEquals(code, board.device().irSends().get(sent).code);
        assertTrue(board.device().irSends().get(sent).matched);
        // After sending, the row's indicator goes back to gray.
        StandIns.awaitFrames(() -> drawable(row(screen, 0), R.id.image_switch_indicator) == R.drawable.status_indicator_gray);
    }

    @Test
    public void tvKeyIsLearnedThenSent() throws Exception {
        Board board = StandIns.board(7, 3);
        Activity screen = open(ControlTvActivity.class, new Television("TV"), board);
        // The remote layout stays invisible until a board is chosen for the TV.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_root).getVisibility());
        addThroughPicker(screen);   // picks the universal remote board
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_root).getVisibility());

        // The key's view tag names the button, and learning and lookup both use it.
        View power = screen.findViewById(R.id.btn_ir_power);
        String key = (String) power.getTag();
        power.performClick();
        // Learning finishes when a button under that key is saved.
        learnThroughDialog(() -> ((Television) savedAppliance()).getButton(key) != null);
        IrButton learned = ((Television) savedAppliance()).getButton(key);
        // The learned button records the serial of the board it was learned on.
        assertEquals(board.config.serial, learned.getDeviceSerial());

        // With the key learned, the next press sends its stored code.
        int sent = board.device().irSends().size();
        power.performClick();
        StandIns.waitUntil(() -> board.device().irSends().size() == sent + 1, 5000);
        assertArrayEquals(learned.getButtonValue(), board.device().irSends().get(sent).code);
        assertTrue(board.device().irSends().get(sent).matched);
    }

    @Test
    public void tvKeyLearnedOnTheOldBoardIsLearnedAgainOnTheChosenOne() throws Exception {
        // The TV starts on chosen, but a key is first stored as learned on old; old is registered
        // here, while open registers chosen.
        Board old = StandIns.board(7, 3);
        Board chosen = StandIns.board(9, 3);
        StandIns.addDevice(old);
        Television tv = new Television("TV");
        Activity screen = open(ControlTvActivity.class, tv, chosen);
        DataProvider provider = DataProvider.getInstance(app);
        // Both boards must be reachable on the LAN before the switch between them is tested.
        StandIns.awaitLan(provider.getHome().getDeviceBySerial(old.config.serial));
        // a key learned on the old board; the TV is then moved to the chosen board
        View power = screen.findViewById(R.id.btn_ir_power);
        String key = (String) power.getTag();
        // The button is stored with old's serial, so it counts as learned on old only.
        IrButton learnedOnOld = new IrButton(key, key, old.config.serial);
        learnedOnOld.setButtonValue(new byte[]{0x49, 5, 5, 5, 5, 5, 5, 5});
        tv.addIrButton(learnedOnOld);
        // The TV is moved to chosen and saved, while its button still points at old.
        tv.setDevice(provider.getHome().getDeviceBySerial(chosen.config.serial));
        // Saved synchronously, so savedAppliance reads the moved TV and its button.
        provider.saveHomeSynced();
        // Old's send count must not change from here on.
        int oldSent = old.device().irSends().size();

        power.performClick();   // not learned on the chosen board: learn it there
        // Learning ends when the saved button for this key carries chosen's serial.
        learnThroughDialog(() -> chosen.config.serial.equals(((Television) savedAppliance()).getButton(key).getDeviceSerial()));
        int sent = chosen.device().irSends().size();
        power.performClick();
        StandIns.waitUntil(() -> chosen.device().irSends().size() == sent + 1, 5000);
        assertTrue(chosen.device().irSends().get(sent).matched);
        // Nothing was sent to the old board, neither while relearning nor while sending.
        assertEquals(oldSent, old.device().irSends().size());
    }

    @Test
    public void inputsShowTheBoardsInputMask() throws Exception {
        Board board = StandIns.board(8, 10);
        // Mask 0b101 means inputs 1 and 3 are active and input 2 is not.
        board.device().setInputMask(0b101);
        String serial = board.config.serial;
        Inputs inputs = new Inputs("Sensors");
        for (int i = 1; i <= 3; i++) inputs.addSwitch(new SwitchInfo(i, "In " + i, serial));
        Activity screen = open(ControlInputsActivity.class, inputs, board);

        // Rows 0 and 2 (inputs 1 and 3) must show green and row 1 red, matching the mask bit by
        // bit.
        StandIns.awaitFrames(() -> drawable(row(screen, 0), R.id.image_switch_indicator) == R.drawable.status_indicator_green
                && drawable(row(screen, 1), R.id.image_switch_indicator) == R.drawable.status_indicator_red
                && drawable(row(screen, 2), R.id.image_switch_indicator) == R.drawable.status_indicator_green);
        // The screen must also have sent the board a command 11 frame.
        assertNotNull(board.await(f -> f.command() == 11, 1000));
    }

    @Test
    public void cameraKeepsTheStreamUrlSetForIt() {
        // No board: the camera screen needs no device or connection service.
        Activity screen = open(ControlCameraActivity.class, new Camera("Gate"), null);
        // The add menu item opens the stream link dialog.
        shadowOf(screen).clickMenuItem(R.id.item_add);
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_stream_link)).setText("rtsp://127.0.0.1:8554/gate");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();

        // The entered link is saved with the camera, and the same text is shown as a toast.
        assertEquals("rtsp://127.0.0.1:8554/gate", ((Camera) savedAppliance()).getStreamLink());
        assertEquals("rtsp://127.0.0.1:8554/gate", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    private static SwitchInfo withStatus(SwitchInfo info, SwitchInfo.SwitchStatus status) {
        // Returns the same object after setting its status, so it can be used inline.
        info.setSwitchStatus(status);
        return info;
    }

    /** Saves the appliance in a room, with the board's device; starts the app's service on Wi-Fi; opens the screen as AppliancesFragment does. */
    private <T extends Activity> Activity open(Class<T> screenClass, Appliance appliance, Board board) {
        DataProvider provider = DataProvider.getInstance(app);
        // The board's device is added before the home is saved, so the appliance's serial matches
        // a saved device.
        if (board != null) StandIns.addDevice(board);
        Room room = new Room("Hall");
        room.addAppliance(appliance);
        provider.getHome().addRoom(room);
        provider.saveHomeSynced();
        // The service and LAN wait run only when a board is given; the camera test passes null.
        if (board != null) {
            StandIns.onWifi();
            StandIns.startConnectionService();
            StandIns.awaitLan(provider.getHome().getDeviceBySerial(board.config.serial));
        }
        // The extras point at room 0, appliance 0, which is where this helper just put the
        // appliance.
        Intent intent = new Intent(app, screenClass)
                .putExtra(SwitchControlTest.ROOM_KEY, 0).putExtra(SwitchControlTest.APPLIANCE_KEY, 0);
        // setup runs the screen through create, start and resume.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        Activity screen = controller.get();
        // The list can be null on screens without this recycler, such as the camera screen.
        RecyclerView list = screen.findViewById(R.id.recycler_view_switches);
        // Without an item animator, rows are rebound without animations, so holders and drawables
        // reflect the latest data when polled.
        if (list != null) list.setItemAnimator(null);
        StandIns.idle();
        return screen;
    }

    /** Admin "add": AddSwitchesActivity lists the board, its FAB returns it to the screen. */
    private static void addThroughPicker(Activity screen) throws InterruptedException {
        shadowOf(screen).clickMenuItem(R.id.item_add);
        // Taking the started intent keeps its request code for returnResult.
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddSwitchesActivity.class.getName(), add.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(AddSwitchesActivity.class, add.intent).setup().get();
        Spinner spinner = picker.findViewById(R.id.spinner_select_device);
        // Polls until the device spinner shows a selected item, so the FAB has a board to add.
        StandIns.awaitFrames(() -> spinner.getSelectedView() != null);
        StandIns.idle();
        picker.findViewById(R.id.add_fab).performClick();
        // Hands the picker's result back to the control screen through the shared helper in
        // SwitchControlTest.
        SwitchControlTest.returnResult(screen, add, picker);
    }

    /** Presses Learn in the learn dialog on screen; the board answers a code; the dialog closes. */
    private static void learnThroughDialog(java.util.function.BooleanSupplier saved) throws InterruptedException {
        // The idle lets the learn dialog opened by the previous tap show before it is looked up.
        StandIns.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnRemoteLearning).performClick();
        // Learning is done only when the code is saved and the dialog has closed.
        StandIns.awaitFrames(() -> saved.getAsBoolean() && !dialog.isShowing());
    }

    private Appliance savedAppliance() {
        // Reads the persisted home from TinyDB, so checks see what was saved and not only
        // in-memory objects.
        HomeRoot saved = new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class);
        // open always stores the appliance as room 0, appliance 0.
        return saved.getRoom(0).getAppliance(0);
    }

    private IrPair savedPair() {
        // The first switch's first IR pair holds both the off and on codes.
        return ((SwitchRemote) savedAppliance()).getAllSwitches().get(0).getIrPairs().get(0);
    }

    private static View row(Activity screen, int pos) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_switches);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        // Returns null instead of failing, so polling callers can wait for the row to be laid out.
        return holder == null ? null : holder.itemView;
    }

    private static int drawable(View row, int imageId) {
        // 0 stands for a missing row or drawable, so the comparisons in awaitFrames stay false
        // until both exist.
        if (row == null) return 0;
        ImageView view = row.findViewById(imageId);
        // Compares drawables by the resource id they were created from.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
