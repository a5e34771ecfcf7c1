/*
 * Checks MainActivity's start-up under Robolectric: the first-run hand-off to Esptouch setup, the
 * toolbar and bottom navigation, every navigation page, the ConnectionService request, and a saved
 * board's LAN address being updated. setUp calls StandIns.freshHome and tearDown calls
 * StandIns.close, so every test begins from the home freshHome prepares. Pages are switched by
 * clicking bottom-navigation items. page then asserts that the fragment in frame_main is resumed,
 * has a view and is shown.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.obrimex.radkituniversal.activities.EsptouchActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.TinyDB;
import ir.obrimex.radkituniversal.fragments.DevicesFragment;
import ir.obrimex.radkituniversal.fragments.HomeFragment;
import ir.obrimex.radkituniversal.fragments.SchedulingFragment;
import ir.obrimex.radkituniversal.fragments.SettingsFragment;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.stubs.board.Board;

/** Main screen: first run, toolbar, bottom navigation pages and the connection service. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.freshHome();
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void firstRunOpensEsptouchOnce() {
        MainActivity activity = StandIns.startMain().get();
        assertEquals(EsptouchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // On first run the devices item is selected as well.
        assertEquals(R.id.nav_devices, activity.<BottomNavigationView>findViewById(R.id.nav_main).getSelectedItemId());

        // The next start is no first run any more, and with a device saved the setup stays closed.
        StandIns.addDevice(StandIns.board(4, 1));
        // Here the first run is already spent and a device is saved; with both true, no setup
        // screen may be started.
        MainActivity next = StandIns.startMain().get();
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsPagesAndStartsConnectionService() {
        Board board = StandIns.board(4, 1);
        ObrimexDevice device = StandIns.addDevice(board);
        DataProvider.getInstance(app).getHome().addRoom(new Room("Hall"));
        // The room is saved before start so the home page has a tab to show, checked at the end.
        DataProvider.getInstance(app).saveHomeSynced();
        StandIns.onWifi();
        MainActivity activity = StandIns.startMain().get();
        // Runs pending main-looper work so the fragments are attached before the assertions.
        StandIns.idle();

        assertTrue(activity.findViewById(R.id.homeToolbar).isShown());
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_main).getVisibility());
        assertTrue(page(activity) instanceof HomeFragment);

        // The service MainActivity asked for connects to the saved board over the LAN.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(ConnectionService.class.getName(), service.getComponent().getClassName());
        StandIns.startConnectionService();
        StandIns.awaitLan(device);

        // each page twice, in a mixed order: a page shown again is the same fragment, added anew
        open(activity, R.id.nav_devices, DevicesFragment.class);
        open(activity, R.id.nav_home, HomeFragment.class);
        open(activity, R.id.nav_scheduling, SchedulingFragment.class);
        open(activity, R.id.nav_settings, SettingsFragment.class);
        open(activity, R.id.nav_home, HomeFragment.class);
        open(activity, R.id.nav_scheduling, SchedulingFragment.class);
        open(activity, R.id.nav_devices, DevicesFragment.class);
        open(activity, R.id.nav_settings, SettingsFragment.class);
        open(activity, R.id.nav_home, HomeFragment.class);
        // After returning home, the first tab is the room saved earlier.
        assertEquals("Hall", ((TabLayout) activity.findViewById(R.id.home_tab)).getTabAt(0).getText().toString());
    }

    @Test
    public void lanIpRefreshMovesABoardsSavedAddress() {
        Board board = StandIns.board(4, 1);
        // A wrong local address is saved so the refresh has something to correct.
        StandIns.addDevice(board).setLocalIP("127.0.0.99");
        DataProvider.getInstance(app).saveHomeSynced();
        StandIns.startMain();

        // the board answers the refresh from its own address; the app saves it and asks its service again
        StandIns.waitUntil(() -> shadowOf(app).getAllStartedServices().size() == 2, 15000);
        // Reads the stored home from TinyDB under HOME_ROOT_KEY, so the check sees what was
        // written to storage.
        HomeRoot saved = new TinyDB(app).getObject("HOME_ROOT_KEY", HomeRoot.class);
        assertEquals(board.config.address, saved.getDeviceBySerial(board.config.serial).getLocalIP().getHostAddress());
    }

    private static void open(MainActivity activity, int itemId, Class<? extends Fragment> expected) {
        // The item is found inside nav_main by its menu id and clicked like a tap.
        activity.findViewById(R.id.nav_main).findViewById(itemId).performClick();
        StandIns.idle();
        assertTrue(expected.isInstance(page(activity)));
    }

    private static Fragment page(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
        assertNotNull(fragment);
        // Requiring resumed, a view and isShown rejects a fragment that is attached but hidden.
        assertTrue(fragment.isResumed() && fragment.getView() != null && fragment.getView().isShown());
        return fragment;
    }
}
