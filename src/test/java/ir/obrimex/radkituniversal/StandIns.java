package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;
import ir.obrimex.stubs.board.ReceivedFrame;
import ir.obrimex.stubs.web.WebServices;

/**
 * Test support: the stand-in boards and web services (stubs/, running inside stubs/sandbox.sh),
 * a saved device for a board as discovery would add it, the connection service started as the
 * app starts it, and waiting while the main looper runs.
 */
public final class StandIns {
    private static WebServices sWeb;
    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    private StandIns() {
    }

    /**
     * A new test's start: no home loaded from an earlier test, and this test's app bound to DataProvider
     * (MainViewModel's factory, cached per JVM, would otherwise hand an earlier test's app to it).
     */
    public static android.app.Application freshHome() {
        DataProvider.invalidateData();
        DataProvider.getInstance(RuntimeEnvironment.getApplication());
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity started as the launcher starts it; closed by {@link #close}. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        sOpened.add(main);
        return main;
    }

    /**
     * A test's end: closes the screens given and those of startMain (which stops their discovery),
     * stops the connection service, lets the background IP refresh finish and forgets the home.
     */
    public static void close(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) if (screen != null) sOpened.add(screen);
        for (ActivityController<?> screen : sOpened) screen.pause().stop().destroy();
        sOpened.clear();
        if (ConnectionService.getInstance() != null) ConnectionService.getInstance().stopService();
        settle();
        DataProvider.invalidateData();
    }

    /** The board of preset n with the given type code, started once per test JVM. */
    public static synchronized Board board(int n, int typeCode) {
        Board board = Board.find(BoardConfig.preset(n, typeCode).serial);
        if (board != null && board.config.typeCode == typeCode) return board;
        try {
            if (board != null) board.stop();
            return Board.start(BoardConfig.preset(n, typeCode)).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static synchronized WebServices web() {
        try {
            if (sWeb == null) sWeb = WebServices.start();
            return sWeb;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Saves the board as a device of the home, with what its discovery answer carries; a home with
     * a device is past its first run, so MainActivity opens no setup screen.
     */
    public static ObrimexDevice addDevice(Board board) {
        BoardConfig c = board.config;
        ObrimexDevice device = new ObrimexDevice();
        device.setDeviceType(Constants.getDeviceTypeFromDeviceCode(c.typeCode));
        device.setConnectionType(ObrimexDeviceConnectionType.LAN);
        device.setSerialNumber(c.serial);
        device.setFirmwareVersion(c.firmware);
        device.setServerAddress(c.fqdn);
        device.setPortNumber(c.mqttPort);
        device.setUser(c.mqttUser);
        device.setPass(c.mqttPassword);
        device.setLocalToken(c.localToken);
        device.setInternetToken(c.internetToken);
        device.setLocalIP(c.address);
        device.setLocalPort(Constants.TCP_DEFAULT_PORT);
        DataProvider provider = DataProvider.getInstance(RuntimeEnvironment.getApplication());
        provider.getHome().removeDevice(provider.getHome().getDeviceBySerial(c.serial));
        provider.getHome().addDevice(device);
        provider.saveHomeSynced();
        Settings.setFirstRun(RuntimeEnvironment.getApplication(), false);
        return device;
    }

    /** Creates the service the app asked for (or a plain start) and waits for its links. */
    public static ConnectionService startConnectionService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionService.class);
        Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        idle();
        return ConnectionService.getInstance();
    }

    /** The phone is on Wi-Fi (Robolectric's default network is mobile, where the app uses MQTT only). */
    public static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MainActivity on a Wi-Fi network, started as the launcher starts it, with its service linked to the board. */
    public static ActivityController<MainActivity> startOnLan(Board board) {
        onWifi();
        ActivityController<MainActivity> main = startMain();
        startConnectionService();
        awaitLan(DataProvider.getInstance(RuntimeEnvironment.getApplication()).getHome().getDeviceBySerial(board.config.serial));
        return main;
    }

    /**
     * Waits for a device's LAN link to work end to end: the app counts the device connected when
     * the socket opens, the board's key byte comes a moment later (and a link left from an earlier
     * board may still be reconnecting), so status requests are sent until one reaches the board whole.
     */
    public static void awaitLan(ObrimexDevice device) {
        waitUntil(device::isLanConnected, 15000);
        Board board = Board.find(device.getSerialNumber());
        int from = board.received.size();
        long[] next = {0};
        waitUntil(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                ConnectionService.getInstance().send(device, CommandFactory.makeRequestStatus(Constants.TemplateToken, (byte) 0));
                next[0] = System.currentTimeMillis() + 500;
            }
            Object[] frames = board.received.toArray();
            for (int i = from; i < frames.length; i++)
                if (((ReceivedFrame) frames[i]).tokenOk && ((ReceivedFrame) frames[i]).via.equals("tcp")) return true;
            return false;
        }, 15000);
    }

    /**
     * Lets the main screen's background IP refresh, queued on AsyncTask's serial executor, finish:
     * it saves the home through the app it started with, which would otherwise land in the next test.
     */
    public static void settle() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        waitUntil(() -> drained.getCount() == 0, 120000);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Like waitUntil, but lets the looper's clock run a frame each time, so lists lay out; 15 s. */
    public static void awaitFrames(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in 15 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The item of the popup menu on screen (the app's menus are androidx popups in a PopupWindow). */
    public static MenuItem popupItem(int itemId) {
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup menu shown", popup);
        ListAdapter adapter = findList(popup.getContentView()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) return (MenuItem) adapter.getItem(i);
        throw new AssertionError("menu item not shown: " + itemId);
    }

    /** Taps an item of the popup menu on screen, as a finger does. */
    public static void clickPopupItem(int itemId) {
        MenuItem item = popupItem(itemId);
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == item) list.performItemClick(null, i, list.getAdapter().getItemId(i));
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
