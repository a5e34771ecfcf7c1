/*
 * Drives the dimmer and RGB control screens under Robolectric against a board built by StandIns,
 * and checks two things: what the user does reaches the board, and the board's state shows on
 * screen. Each test wraps one board output in an appliance and then calls open. open saves the
 * appliance in a new room, starts the connection service on Wi-Fi, waits for the LAN link and
 * launches the screen at room 0 and appliance 0. Round trips complete later, so every check polls
 * StandIns.awaitFrames until the board's recorded values and the views agree. tearDown calls
 * StandIns.close after each test.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ir.obrimex.radkituniversal.activities.ControlDimmerActivity;
import ir.obrimex.radkituniversal.activities.ControlRgbActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.stubs.board.Board;

/** Light control screens: ControlDimmer (level and off) and ControlRgb (colour wheel, preset, effect, brightness). */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {
    /**
     * open puts index 0 under each of these extras, so the strings must match the keys the control
     * activities read.
     */
    private static final String ROOM_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";
    private static final String APPLIANCE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test sets this before calling open, which passes it to addDevice and awaitLan.
     */
    private Board board;

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void dimmerLevelIsSetWithTheSliderAndSwitchedOff() throws Exception {
        board = StandIns.board(10, 4);
        // Output 1 starts at level 0, so the screen's first reading is "- 0%" with the switch off.
        board.device().setDimmerLevel(1, 0);
        Dimmer dimmer = new Dimmer("Lamp");
        dimmer.addOutput(new DimmerInfo(1, "D1", board.config.serial));
        Activity s = open(dimmer, ControlDimmerActivity.class);
        // row is null until the list has bound position 0, so it is checked before its label is
        // read.
        StandIns.awaitFrames(() -> row(s) != null && "- 0%".equals(text(row(s), R.id.txt_output_value)));
        assertFalse(((Switch) row(s).findViewById(R.id.switch_dimmer_on_off)).isChecked());

        // a drag of the slider to 128, released
        SeekBar slider = row(s).findViewById(R.id.seek_bar_output_value);
        // A plain setProgress skips the tracking callbacks, so the screen's own listener is taken
        // from the shadow and called as start, move, stop, like a real drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(128);
        drag.onStopTrackingTouch(slider);
        // Level 128 is about half of full scale, so the board holds 128 while the label reads 50%.
        StandIns.awaitFrames(() -> board.dimmerLevels()[0] == 128 && "- 50%".equals(text(row(s), R.id.txt_output_value)));
        // A non-zero level also shows the switch as on.
        assertTrue(((Switch) row(s).findViewById(R.id.switch_dimmer_on_off)).isChecked());

        // Clicking the switch while it is on must bring the board back to level 0 and the label
        // back to "- 0%".
        row(s).findViewById(R.id.switch_dimmer_on_off).performClick();
        StandIns.awaitFrames(() -> board.dimmerLevels()[0] == 0 && "- 0%".equals(text(row(s), R.id.txt_output_value)));
        assertFalse(((Switch) row(s).findViewById(R.id.switch_dimmer_on_off)).isChecked());
    }

    @Test
    public void rgbColourEffectAndBrightnessReachTheBoardAndItsStateShows() throws Exception {
        board = StandIns.board(11, 9);
        // All six channels start at 0, so no colour check can pass on levels left over from
        // earlier.
        for (int channel = 1; channel <= 6; channel++) board.device().setDimmerLevel(channel, 0);
        Rgb rgb = new Rgb("Strip");
        rgb.addOutput(new DimmerInfo(1, "RGB1", board.config.serial));
        Activity s = open(rgb, ControlRgbActivity.class);
        // Waits until the board has recorded frames under 3 after the screen opened, before any
        // touch is sent.
        StandIns.awaitFrames(() -> board.received(3).size() > 0);

        // a touch on the colour wheel sends the colour under the finger (a light red there)
        ColorPickerView wheel = s.findViewById(R.id.colorPickerView);
        // The down and up events share one point, 80% across and halfway down, 50 ms apart, so the
        // picker settles on one selection there.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.8f, wheel.getHeight() / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.getWidth() * 0.8f, wheel.getHeight() / 2f, 0));
        // getArgb gives alpha, red, green, blue; indexes 1 to 3 drop alpha and are what the
        // board's first three levels must become.
        int[] argb = wheel.getColorEnvelope().getArgb();
        int[] sent = {argb[1], argb[2], argb[3]};
        // The channels started at 0, so a black result could not be told apart from no send at
        // all; it fails here instead.
        assertTrue("no colour under the finger", sent[0] + sent[1] + sent[2] > 0);
        StandIns.awaitFrames(() -> Arrays.equals(sent, Arrays.copyOf(board.dimmerLevels(), 3)));

        // the red preset: the board turns red and the preview shows the board's colour
        s.findViewById(R.id.img_r).performClick();
        // Both must hold together: the board's first three levels are full red, and the preview is
        // opaque red.
        StandIns.awaitFrames(() -> Arrays.equals(new int[]{255, 0, 0}, Arrays.copyOf(board.dimmerLevels(), 3))
                && previewColour(s) == 0xFFFF0000);

        s.findViewById(R.id.img_rgb).performClick();
        // Waits for the board to record the effect that the img_rgb press selects.
        StandIns.awaitFrames(() -> board.device().lastEffect() == 3);

        SeekBar brightness = s.findViewById(R.id.brightnessSlider);
        brightness.setProgress(40);
        // Only the release callback is called, so the value must go out when the drag stops.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // The board's stored control value at index 2 must read the slider's 40.
        StandIns.awaitFrames(() -> board.device().dimmerControls()[2] == 40);
        // A command-1 frame with a 12-byte body carrying 40 at offset 10 must also arrive within
        // 1000 ms; await returning null fails the test.
        assertNotNull(board.await(f -> f.command() == 1 && f.body.length == 12 && f.body[10] == 40, 1000));
    }

    // ------------------------------------------------------------------ helpers

    /** The appliance saved with the board's device, the service running on Wi-Fi, the screen open. */
    private <T extends Activity> Activity open(Appliance appliance, Class<T> screen) {
        // Resets DataProvider before getInstance, so the provider used below is obtained after the
        // reset.
        DataProvider.invalidateData();
        ObrimexDevice device = StandIns.addDevice(board);
        Room room = new Room("Hall");
        room.addAppliance(appliance);
        DataProvider provider = DataProvider.getInstance(app);
        provider.getHome().addRoom(room);
        // The intent asks for room 0 and appliance 0, so this room and appliance must be the first
        // ones the screen finds in the saved home.
        provider.saveHomeSynced();
        StandIns.onWifi();
        StandIns.startConnectionService();
        StandIns.awaitLan(device);
        Intent intent = new Intent(app, screen).putExtra(ROOM_KEY, 0).putExtra(APPLIANCE_KEY, 0);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_switches);
        // Without the item animator, row changes apply at once and
        // findViewHolderForAdapterPosition sees the current row.
        if (list != null) list.setItemAnimator(null);
        StandIns.idle();
        return activity;
    }

    private static View row(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_switches);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int previewColour(Activity screen) {
        View preview = screen.findViewById(R.id.colorPrev);
        // Any other background yields 0, which never equals the expected opaque red, so the wait
        // keeps polling.
        return preview.getBackground() instanceof ColorDrawable ? ((ColorDrawable) preview.getBackground()).getColor() : 0;
    }
}
