/*
 * Tests the four climate control screens against a board started from preset 9 with a climate
 * profile that fills its status. open() replaces any running board with that serial, registers the
 * device, and saves a room holding the appliance. It then brings up Wi-Fi and the connection
 * service, waits for the LAN link, and opens the screen on room 0, appliance 0. After each tap,
 * control() waits for the exact frame [1, output, mode, set, diff] with a valid token on the
 * board. awaitFrames then polls until the screen shows the board's new state. The remaining
 * helpers read row views, texts, drawable resource ids and status colours.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ir.obrimex.radkituniversal.activities.ControlFanCoilActivity;
import ir.obrimex.radkituniversal.activities.ControlHumidityActivity;
import ir.obrimex.radkituniversal.activities.ControlPowerPlantActivity;
import ir.obrimex.radkituniversal.activities.ControlThermostatActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.FanCoilInfo;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.PowerPlantInfo;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;
import ir.obrimex.stubs.board.ReceivedFrame;

/** Control screens of a thermostat board: ControlThermostat, ControlHumidity, ControlFanCoil, ControlPowerPlant. */
@RunWith(RobolectricTestRunner.class)
public class ClimateControlTest {
    /**
     * reopen passes index 0 under both extra keys, which selects the room and appliance that open
     * saved.
     */
    private static final String ROOM_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    private static final String APPLIANCE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    private static final String SERIAL = BoardConfig.preset(9, 5).serial;
    /**
     * Status backgrounds are compared as exact ARGB values: GREEN where the test expects the
     * output on, RED where it expects it off.
     */
    private static final int RED = 0xFFB22222;
    private static final int GREEN = 0xFF00A86B;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The board of the current test, set by open and checked by control().
     */
    private Board board;

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void thermostatModeSetAndDifferentialReachTheBoardAndItsStateShows() throws Exception {
        Thermostat heating = new Thermostat("Heating");
        heating.addOutput(new ThermostatInfo(1, "T1", SERIAL));
        Activity s = open(BoardConfig.Climate.THERMOSTAT, heating, ControlThermostatActivity.class);
        // board: 22.0 degrees, heater, set 25, diff 1 -> on
        StandIns.awaitFrames(() -> row(s, 0) != null && "22.0 °C".equals(text(row(s, 0), R.id.text_view_current_temp)));
        assertEquals("25 °C", text(row(s, 0), R.id.text_view_sett_temp));
        assertEquals(GREEN, statusColour(row(s, 0)));

        row(s, 0).findViewById(R.id.text_view_sett_temp).performClick();
        pickNumber(20);
        // Picking 20 sends mode 0 with set 20 and diff 1; at 22 degrees the heater output then
        // shows red.
        control(1, 0, 20, 1);
        StandIns.awaitFrames(() -> "20 °C".equals(text(row(s, 0), R.id.text_view_sett_temp)) && statusColour(row(s, 0)) == RED);

        row(s, 0).findViewById(R.id.text_view_diff_temp).performClick();
        pickNumber(3);
        // The new differential is sent in a whole frame that keeps set 20.
        control(1, 0, 20, 3);
        StandIns.awaitFrames(() -> "3 °C".equals(text(row(s, 0), R.id.text_view_diff_temp)));

        row(s, 0).findViewById(R.id.image_view_thermostat_mode).performClick();
        control(1, 1, 20, 3); // heater -> cooler; 22 > 20 turns it on
        StandIns.awaitFrames(() -> statusColour(row(s, 0)) == GREEN);
        assertEquals(R.drawable.ice, icon(row(s, 0), R.id.image_view_thermostat_mode));
        // Byte 2 of the board's climate state holds 1, the mode just sent.
        assertEquals(1, board.device().climateBytes()[2]);

        // a status reply refreshes the list (notifyDataSetChanged); a tap landing before the next layout does nothing
        View row = row(s, 0);
        ((RecyclerView) s.findViewById(R.id.recycler_view_switches)).getAdapter().notifyDataSetChanged();
        row.findViewById(R.id.text_view_sett_temp).performClick();
        row.findViewById(R.id.image_view_thermostat_mode).performClick();
        // After idling, the set text still reads 20, so neither stale tap changed anything.
        StandIns.idle();
        assertEquals("20 °C", text(row(s, 0), R.id.text_view_sett_temp));
    }

    @Test
    public void humidityModeSetAndDifferentialReachTheBoardAndItsStateShows() throws Exception {
        Humidity humidity = new Humidity("Air");
        humidity.addOutput(new ThermostatInfo(1, "H1", SERIAL));
        Activity s = open(BoardConfig.Climate.FANCOIL, humidity, ControlHumidityActivity.class);
        // board: humidity 45 %, off, set 50, diff 5
        StandIns.awaitFrames(() -> row(s, 0) != null && "45 %".equals(text(row(s, 0), R.id.text_view_current_temp)));
        assertEquals("50 %", text(row(s, 0), R.id.text_view_sett_temp));
        // While off, the mode icon is the red power drawable.
        assertEquals(R.drawable.ic_power_red_24dp, icon(row(s, 0), R.id.image_view_thermostat_mode));

        row(s, 0).findViewById(R.id.image_view_thermostat_mode).performClick();
        // The tap sends mode 3 with the board's set 50 and diff 5 unchanged.
        control(8, 3, 50, 5); // off -> on
        StandIns.awaitFrames(() -> statusColour(row(s, 0)) == GREEN);
        assertEquals(R.drawable.ic_power_green_24dp, icon(row(s, 0), R.id.image_view_thermostat_mode));

        row(s, 0).findViewById(R.id.text_view_sett_temp).performClick();
        pickNumber(40);
        // Each pick sends its own frame, and the second one carries the new set 40 from the first.
        control(8, 3, 40, 5);
        row(s, 0).findViewById(R.id.text_view_diff_temp).performClick();
        pickNumber(8);
        control(8, 3, 40, 8);
        StandIns.awaitFrames(() -> "8 %".equals(text(row(s, 0), R.id.text_view_diff_temp))
                && "40 %".equals(text(row(s, 0), R.id.text_view_sett_temp)));
        // Byte 13 of the board's state now holds the set value 40.
        assertEquals(40, board.device().climateBytes()[13]);
    }

    @Test
    public void fanCoilPowerSpeedModeAndSetTemperatureReachTheBoardAndItsStateShows() throws Exception {
        FanCoil fanCoil = new FanCoil("Fan coil");
        fanCoil.setOutput(new FanCoilInfo(1, "1", SERIAL));
        Activity s = open(BoardConfig.Climate.FANCOIL, fanCoil, ControlFanCoilActivity.class);
        // board: fan off, set 22.0, outside 15.0, inside 21.5, humidity 45
        StandIns.awaitFrames(() -> "21.5 °C".equals(text(s, R.id.text_view_inside_temperature)));
        // The set temperature shows one decimal and no unit, while the outside temperature 15.0 is
        // shown rounded as 15 °C.
        assertEquals("22.0", text(s, R.id.text_view_sett_temp));
        assertEquals("15 °C", text(s, R.id.text_view_outside_temperature));
        assertEquals("45 %", text(s, R.id.text_view_inside_humidity));
        assertEquals(R.drawable.fan_min, icon(s, R.id.image_view_fan_status));

        s.findViewById(R.id.image_view_power).performClick();
        // Power on sends 44 as set for the displayed 22.0, and the drag below sends 50 for 25.0,
        // so the set byte counts half degrees.
        control(6, 0x10, 44, 0);
        StandIns.awaitFrames(() -> icon(s, R.id.image_view_fan_status) == R.drawable.fan_low);
        // The third speed button is enabled once power is on.
        assertTrue(s.findViewById(R.id.image_view_fan_3).isEnabled());

        s.findViewById(R.id.image_view_fan_3).performClick();
        control(6, 0x12, 44, 0);
        StandIns.awaitFrames(() -> icon(s, R.id.image_view_fan_status) == R.drawable.fan_high);
        s.findViewById(R.id.image_view_fan_mode_cool).performClick();
        control(6, 0x16, 44, 0);
        // The selected mode icon has no colour filter, while the unselected heat icon keeps one.
        StandIns.awaitFrames(() -> ((ImageView) s.findViewById(R.id.image_view_fan_mode_cool)).getColorFilter() == null);
        assertNotNull(((ImageView) s.findViewById(R.id.image_view_fan_mode_heat)).getColorFilter());

        // the ring spans 10..40 degrees: half a turn (the bottom) is 25.0
        dragRingToBottom(s.findViewById(R.id.seek_bar_output_value));
        control(6, 0x16, 50, 0);
        // All three must hold at once: board byte 3 is 50, the screen shows 25.0, and the speed
        // stayed high.
        StandIns.awaitFrames(() -> board.device().climateBytes()[3] == 50 && "25.0".equals(text(s, R.id.text_view_sett_temp))
                && icon(s, R.id.image_view_fan_status) == R.drawable.fan_high);
    }

    @Test
    public void powerPlantModeAndDifferentialReachTheBoardAndItsStateShows() throws Exception {
        PowerPlant plant = new PowerPlant("Boiler room");
        plant.setOutput(new PowerPlantInfo(1, "1", SERIAL));
        Activity s = open(BoardConfig.Climate.POWERPLANT, plant, ControlPowerPlantActivity.class);
        // board: off, set 60, diff 5, inside 55, outside 10.0, pumps off
        StandIns.awaitFrames(() -> "55 °C".equals(text(s, R.id.text_view_inside_temperature)));
        assertEquals("خاموش", text(s, R.id.text_torch_status));
        assertEquals("60 °C", text(s, R.id.text_view_sett_temp));
        assertEquals("10 °C", text(s, R.id.text_view_outside_temperature));
        // The differential is shown with a plus sign, so 5 reads +5.
        assertEquals("+5", text(s, R.id.text_view_output_value));

        s.findViewById(R.id.switch_power_plant_status).performClick();
        // The switch sends mode 1 with set 0 and diff 5.
        control(9, 1, 0, 5);
        StandIns.awaitFrames(() -> "روشن".equals(text(s, R.id.text_torch_status)));
        // Pump 1 shows the same status text as the plant once it is on.
        assertEquals("روشن", text(s, R.id.text_view_pump_status_1));

        // the ring spans 0..20: half a turn is +10
        dragRingToBottom(s.findViewById(R.id.seek_bar_output_value));
        // The drag sends diff 10 in a frame that keeps mode 1 and set 0.
        control(9, 1, 0, 10);
        StandIns.awaitFrames(() -> board.device().climateBytes()[4] == 10 && "+10".equals(text(s, R.id.text_view_output_value))
                && "روشن".equals(text(s, R.id.text_torch_status)));
        // The board's byte 3 still holds 60, although every frame sent 0 in the set position.
        assertEquals(60, board.device().climateBytes()[3]);
    }

    // ------------------------------------------------------------------ helpers

    /** A thermostat board (preset 9) filling its status for the climate, the appliance saved, the service running, the screen open. */
    private <T extends Activity> Activity open(BoardConfig.Climate climate, Appliance appliance, Class<T> screen) throws Exception {
        // Dropping cached data makes the screen read the home saved below.
        DataProvider.invalidateData();
        BoardConfig config = BoardConfig.preset(9, 5).climate(climate);
        Board old = Board.find(config.serial);
        // A board left running with this serial is stopped, so the new one starts with this test's
        // climate profile.
        if (old != null) old.stop();
        board = Board.start(config).get(0);
        // The board is registered as a saved device; awaitLan below waits on that device.
        ObrimexDevice device = StandIns.addDevice(board);
        Room room = new Room("Hall");
        room.addAppliance(appliance);
        DataProvider provider = DataProvider.getInstance(app);
        provider.getHome().addRoom(room);
        // Saved synchronously, so the screen finds the room and appliance when it opens.
        provider.saveHomeSynced();
        StandIns.onWifi();
        StandIns.startConnectionService();
        // The screen opens only after the LAN link to this device is up.
        StandIns.awaitLan(device);
        return reopen(screen);
    }

    private <T extends Activity> Activity reopen(Class<T> screen) {
        Intent intent = new Intent(app, screen).putExtra(ROOM_KEY, 0).putExtra(APPLIANCE_KEY, 0);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_switches);
        // Item animations are turned off so rows are replaced at once and row() finds the current
        // holder.
        if (list != null) list.setItemAnimator(null);
        StandIns.idle();
        return activity;
    }

    /** Waits for the control frame [1, output, mode, set, diff] on the board. */
    private void control(int output, int mode, int set, int diff) throws InterruptedException {
        byte[] expected = {1, (byte) output, (byte) mode, (byte) set, (byte) diff};
        // Only frames with a valid token and exactly this body count; the wait lasts up to 10 s.
        ReceivedFrame frame = board.await(f -> f.tokenOk && Arrays.equals(expected, f.body), 10000);
        assertNotNull("board did not receive " + Arrays.toString(expected) + " but " + board.received(1), frame);
    }

    /** Answers the SimpleNumberDialog on screen with the value. */
    private static void pickNumber(int value) {
        StandIns.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_delay);
        // setValue takes an index, so the value's text is looked up among the picker's displayed
        // strings.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(String.valueOf(value)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
    }

    /** A finger down at the top of the ring, moved round to the bottom and lifted there. */
    private static void dragRingToBottom(View ring) {
        // The ring's centre; the touch points below lie on its top, right and bottom edges.
        float cx = ring.getWidth() / 2f;
        float cy = ring.getHeight() / 2f;
        // A width or height of 0 means no layout pass has happened, and every point would collapse
        // to 0.
        assertTrue("ring not laid out", cx > 0 && cy > 0);
        long t = SystemClock.uptimeMillis();
        // Down near the top, moved to the right edge, lifted at the bottom: a clockwise half turn,
        // which the ring maps to its midpoint, (10+40)/2 = 25.0 or (0+20)/2 = 10.
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, 1, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, ring.getWidth() - 1, cy, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx, ring.getHeight() - 1, 0));
        StandIns.idle();
    }

    private static View row(Activity screen, int pos) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_switches);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        // Null while the row is not laid out, and callers poll until it appears.
        return holder == null ? null : holder.itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int statusColour(View row) {
        // A missing row gives 0, which matches neither colour, so polls keep waiting.
        if (row == null) return 0;
        // The background must be a ColorDrawable; any other type throws ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.image_view_status).getBackground()).getColor();
    }
}
