/*
 * Runs the app's connection service under Robolectric against running boards from the board test
 * package and checks what each link delivers, both in the board's recorded frames and in the
 * broadcasts the service sends. A receiver registered in setUp collects every TCP data, MQTT data
 * and TCP connect-failure broadcast, and awaitStatus polls that list for one matching action,
 * handle and payload. Boards are looked up by serial before being started, so a board started by
 * one test is reused by later tests in the same JVM. lanBoard and addSlave are static so
 * DevicesFragmentTest builds the same master and slave.
 */
package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Inet4Address;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.io.tcp.TcpClient;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceIpMode;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;
import ir.obrimex.stubs.board.ReceivedFrame;

/** Transport: commands and status over MQTT and over the bus behind a LAN master; LAN retries; a static address. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    /** Board 1: a 12-channel Black 3 on the LAN, bus master of a 1-channel slave (shared with DevicesFragmentTest). */
    static final String SLAVE = "500101";

    /**
     * Board 1's config: preset(1, 10) with a bus slave of serial SLAVE added through slave(11,
     * SLAVE, 12).
     */
    static Board lanBoard() {
        return board(BoardConfig.preset(1, 10).slave(11, SLAVE, 12));
    }

    /**
     * Returns the board already running under the config's serial, else starts one and returns the
     * first board Board.start reports; a checked failure becomes an AssertionError so tests need
     * no throws clause for it.
     */
    static Board board(BoardConfig config) {
        Board b = Board.find(config.serial);
        if (b != null) return b;
        try {
            return Board.start(config).get(0);
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause, so the test report shows why the
            // board did not start.
            throw new AssertionError(e);
        }
    }

    private Application app;
    /**
     * Appended from onReceive while waitUntil conditions stream over it; a CopyOnWriteArrayList
     * lets iteration and appending overlap without a ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Runs before each test: a fresh home, Wi-Fi reported as up, and the receiver listening before
     * any service starts, so no early status or failure broadcast is missed.
     */
    @Before
    public void setUp() {
        app = StandIns.freshHome();
        StandIns.onWifi();
        IntentFilter filter = new IntentFilter(ConnectionService.TCP_DATA);
        filter.addAction(ConnectionService.MQTT_DATA);
        filter.addAction(ConnectionService.TCP_CONNECT_FAIL);
        // RECEIVER_EXPORTED passes an explicit export flag, which newer Android levels require of
        // registerReceiver calls made with a flags argument.
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        StandIns.close();
    }

    @Test
    public void serviceDestroyedByTheSystemIsNotHandedOut() {
        // Drives the service through create, one start command and destroy, as the system would
        // when it stops the service itself.
        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1).destroy();
        // After destroy the static instance accessor must answer null rather than hand out the
        // dead service.
        assertNull(ConnectionService.getInstance());
    }

    @Test
    public void switchCommandOverMqttWhenTheBoardIsNotOnTheLan() throws Exception {
        // lan(false) keeps this board off the LAN, so MQTT is the only way the command can reach
        // it.
        Board board = board(BoardConfig.preset(2, 1).lan(false));
        assertTrue(board.awaitMqtt(15000));
        // Starting from an all-off mask makes the later mask of 2 come from this command alone.
        board.device().setRelayMask(0);
        ObrimexDevice device = StandIns.addDevice(board);
        ConnectionService service = StandIns.startConnectionService();
        StandIns.waitUntil(device::isMqttConnected, 15000);

        // Switching relay 2 on sets bit 1 of the mask, which is why relayMask() must then read 2.
        service.send(device, CommandFactory.makeSwitchControl("xxxyyy", (byte) 2, true));
        // The expected MQTT status payload starts with bytes 4 and 5 of the board's internet
        // token, followed by 1, 0, 2.
        byte[] token = board.config.internetToken.getBytes();
        awaitStatus(ConnectionService.MQTT_DATA, board.config.serial, new byte[]{token[4], token[5], 1, 0, 2});
        assertEquals(2, board.relayMask());
        // Command 1 is the switch frame; the board records it with the link it came by and whether
        // its token checked out.
        ReceivedFrame frame = board.await(f -> f.command() == 1, 1000);
        assertEquals("mqtt", frame.via);
        assertTrue(frame.tokenOk);

        // meanwhile the LAN link retries every 10 s, each attempt on a stack no deeper than the first
        StandIns.waitUntil(() -> broadcasts.stream().filter(i -> ConnectionService.TCP_CONNECT_FAIL.equals(i.getAction())
                && board.config.serial.equals(i.getStringExtra(ConnectionService.HANDLE_BUNDLE_KEY))).count() >= 2, 20000);
        // Every thread's stack is checked: any one holding two TcpClient.connect frames would show
        // a retry made from inside the previous attempt instead of starting afresh.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            assertTrue(java.util.Arrays.stream(stack).filter(f -> f.getClassName().equals(TcpClient.class.getName())
                    && f.getMethodName().equals("connect")).count() <= 1);
    }

    @Test
    public void staticAddressIsUsedForABoardWithNoLocalIp() {
        Board board = lanBoard();
        ObrimexDevice device = StandIns.addDevice(board);
        // Clearing the local IP leaves the static remote address as the only address the service
        // can dial.
        device.setLocalIP((Inet4Address) null);
        device.setIpMode(ObrimexDeviceIpMode.STATIC);
        device.setRemoteIp(board.config.address);
        device.setRemotePort(Constants.TCP_DEFAULT_PORT);
        // Saved before the service starts, so the service works from the home that holds the
        // static settings.
        DataProvider.getInstance(app).saveHomeSynced();
        StandIns.startConnectionService();
        // The test passes only if the LAN link comes up through the static address and default
        // port.
        StandIns.awaitLan(device);
    }

    @Test
    public void slaveCommandIsWrappedAndReachesItThroughItsBusMaster() throws Exception {
        Board board = lanBoard();
        // The slave's relays start all off, so relay 1 reading on afterwards is due to this
        // command.
        board.slave(SLAVE).setRelayMask(0);
        ObrimexDevice master = StandIns.addDevice(board);
        ObrimexDevice slave = addSlave(board);
        ConnectionService service = StandIns.startConnectionService();
        StandIns.awaitLan(master);

        // Sent to the BUS slave, while the LAN link is open to its master, so the frame must go
        // through the master.
        service.send(slave, CommandFactory.makeSwitchControl("xxxyyy", (byte) 1, true));
        // The status comes back under the slave's serial as handle, with payload 1, 0, 1.
        awaitStatus(ConnectionService.TCP_DATA, SLAVE, new byte[]{1, 0, 1});
        assertTrue(board.slave(SLAVE).relay(1));
        ReceivedFrame frame = board.await(f -> f.target.equals(SLAVE) && f.command() == 1, 1000);
        // The wrapping frame carries 14 at index 6, the slave's six-character serial at indexes 7
        // to 12, and 61 (11 + 50) at index 13, while the body carries 1, 1, 1.
        assertEquals(14, frame.frame[6]);
        assertEquals(SLAVE, new String(frame.frame, 7, 6));
        assertEquals(11 + 50, frame.frame[13]);
        assertArrayEquals(new byte[]{1, 1, 1}, frame.body);
    }

    /** Saves board 1's bus slave as discovery does (BUS, its master's serial, empty server and login). */
    static ObrimexDevice addSlave(Board master) {
        // Fields as discovery stores a bus slave: BUS type, the master's serial, and empty server
        // address, user and password.
        ObrimexDevice slave = new ObrimexDevice();
        slave.setDeviceType(ObrimexDeviceType.RelayBox01Channel);
        slave.setConnectionType(ObrimexDeviceConnectionType.BUS);
        slave.setSerialNumber(SLAVE);
        slave.setBusMasterDeviceSerial(master.config.serial);
        slave.setServerAddress("");
        slave.setUser("");
        slave.setPass("");
        // Reached through RuntimeEnvironment because this static helper has no app field;
        // saveHomeSynced persists the slave before any service or page reads the home.
        DataProvider provider = DataProvider.getInstance(RuntimeEnvironment.getApplication());
        provider.getHome().addDevice(slave);
        provider.saveHomeSynced();
        return slave;
    }

    /**
     * Waits up to 15000 ms for any recorded broadcast of that action whose handle extra equals the
     * given serial and whose data extra has exactly these bytes; a missing data extra never
     * matches.
     */
    private void awaitStatus(String action, String handle, byte[] data) {
        StandIns.waitUntil(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())
                && handle.equals(i.getStringExtra(ConnectionService.HANDLE_BUNDLE_KEY))
                && java.util.Arrays.equals(data, i.getByteArrayExtra(ConnectionService.DATA_BUNDLE_KEY))), 15000);
    }
}
