/*
 * Stand-in for our hardware (not part of the app): plays one board (and the slaves on its bus) on
 * this machine, as the app sees a board: UDP discovery and IP-update answers on port 56792, TCP on
 * <address>:1720 with the one-byte cipher key (security.SecurityProtocol's random-key cipher), and
 * an MQTT client of the broker that takes commands on <serial>/sys and answers on <serial>/app.
 * Written from the app's io/ classes and the receivers of its screens. Run it inside
 * stubs/sandbox.sh (the addresses are on lo there, the broker runs there).
 */
package ir.obrimex.stubs.board;

import ir.obrimex.radkituniversal.security.SecurityProtocol;
import ir.obrimex.radkituniversal.utils.NetUtils;
import ir.obrimex.stubs.StubsTls;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Use: {@code List<Board> boards = Board.start(BoardConfig.preset(1, 1), ...)}, then the state
 * accessors ({@link #device()}, {@link #slave(String)}, {@link #relayMask()}, {@link #programs()},
 * ...) and {@link #received}; {@link #stop()} or {@link #stopAll()} at the end.
 * <p>
 * Frames from the app are [token 6][command][data]; a frame for a bus slave is
 * [master token][14][slave serial 6][slave code + 50][command][data]. A frame whose token is not the
 * board's (local token on TCP, internet token on MQTT) is recorded and otherwise ignored. Answers
 * (see DeviceState) go back on the link the command came in on: TCP frames encoded with the
 * session's key; MQTT payloads [internet token[4], internet token[5], frame]; a slave's answer
 * after the bus header [14][slave serial][slave code + 50].
 * <p>
 * MQTT "gscode" (SimCardActivity's onboarding query) is answered on <serial>/app with no token
 * bytes: the internet token; or token-HHHHHHHH (hex IPv4 of the address); or
 * "B:n:token:fw:code:serial:fw:...:" and a big-endian CRC16-XMODEM of those bytes.
 */
public class Board {
    public static final int UDP_PORT = 56792;
    public static final int TCP_PORT = 1720;
    /** Logs every frame to stdout (system property stubs.verbose=true, or set it). */
    public static volatile boolean verbose = Boolean.getBoolean("stubs.verbose");

    private static final List<Board> RUNNING = new CopyOnWriteArrayList<>();
    private static Discovery discovery;

    public final BoardConfig config;
    /** Every frame received, in order (TCP and MQTT). */
    public final List<ReceivedFrame> received = new CopyOnWriteArrayList<>();

    private final DeviceState device;
    private final Map<String, DeviceState> slaves = new LinkedHashMap<>();
    private final Map<String, Integer> slaveCodes = new LinkedHashMap<>();
    private final List<TcpSession> sessions = new CopyOnWriteArrayList<>();
    private Thread acceptor;
    private final ExecutorService mqttWorker = Executors.newSingleThreadExecutor(r -> daemon(r, "board-mqtt"));
    private final Random random = new Random();
    private volatile boolean running;
    private DatagramSocket udpReply;
    private ServerSocket tcpServer;
    private MqttClient mqtt;
    private Thread mqttConnector;

    public Board(BoardConfig config) {
        this.config = config;
        this.device = new DeviceState(config.serial, config.typeCode, config.firmware, config.climate, config.address);
        for (BoardConfig.Slave s : config.slaves) {
            slaves.put(s.serial, new DeviceState(s.serial, s.code, s.firmware, s.climate, config.address));
            slaveCodes.put(s.serial, s.code);
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the boards (UDP, TCP, MQTT as configured). MQTT keeps retrying in the background. */
    public static synchronized List<Board> start(BoardConfig... configs) throws IOException {
        List<Board> started = new ArrayList<>();
        for (BoardConfig c : configs) {
            Board b = new Board(c);
            b.open();
            started.add(b);
        }
        return started;
    }

    /** Stops every running board. */
    public static synchronized void stopAll() {
        for (Board b : new ArrayList<>(RUNNING))
            b.stop();
    }

    /** A running board by serial, or null. */
    public static Board find(String serial) {
        for (Board b : RUNNING)
            if (b.config.serial.equals(serial))
                return b;
        return null;
    }

    public static List<Board> running() {
        return Collections.unmodifiableList(RUNNING);
    }

    private synchronized void open() throws IOException {
        running = true;
        if (config.lan) {
            InetAddress addr = InetAddress.getByName(config.address);
            udpReply = new DatagramSocket(new InetSocketAddress(addr, 0));
            tcpServer = new ServerSocket();
            tcpServer.setReuseAddress(true);
            tcpServer.bind(new InetSocketAddress(addr, TCP_PORT));
            acceptor = new Thread(this::acceptLoop, "board-tcp-" + config.serial);
            acceptor.setDaemon(true);
            acceptor.start();
        }
        RUNNING.add(this);
        if (config.lan)
            Discovery.ensure();
        if (config.mqtt) {
            mqttConnector = new Thread(this::mqttConnectLoop, "board-mqtt-connect-" + config.serial);
            mqttConnector.setDaemon(true);
            mqttConnector.start();
        }
        log("started " + config.serial + " type " + config.typeCode + " at " + config.address);
    }

    public synchronized void stop() {
        running = false;
        RUNNING.remove(this);
        close(udpReply);
        close(tcpServer);
        // the port is free only once the thread blocked in accept() has left it
        try {
            if (acceptor != null)
                acceptor.join(2000);
        } catch (InterruptedException ignored) {
        }
        for (TcpSession s : sessions)
            s.close();
        if (mqttConnector != null)
            mqttConnector.interrupt();
        if (mqtt != null) {
            try {
                if (mqtt.isConnected())
                    mqtt.disconnectForcibly(500, 500);
                mqtt.close();
            } catch (Exception ignored) {
            }
        }
        mqttWorker.shutdownNow();
        synchronized (Board.class) {
            if (RUNNING.isEmpty() && discovery != null) {
                discovery.close();
                discovery = null;
            }
        }
    }

    // ------------------------------------------------------------------ state accessors

    public DeviceState device() {
        return device;
    }

    /** A slave on this board's bus by serial, or null. */
    public DeviceState slave(String serial) {
        return slaves.get(serial);
    }

    public int relayMask() {
        return device.relayMask();
    }

    public boolean relay(int output) {
        return device.relay(output);
    }

    public int[] dimmerLevels() {
        return device.dimmerLevels();
    }

    public List<DeviceState.StoredProgram> programs() {
        return device.programs();
    }

    public boolean isMqttConnected() {
        MqttClient m = mqtt;
        return m != null && m.isConnected();
    }

    /** Number of open TCP sessions (app connections). */
    public int tcpSessions() {
        return sessions.size();
    }

    /** Frames received with the given command byte (for any device on this board). */
    public List<ReceivedFrame> received(int command) {
        List<ReceivedFrame> r = new ArrayList<>();
        for (ReceivedFrame f : received)
            if (f.command() == command)
                r.add(f);
        return r;
    }

    /** Waits until a received frame matches, or returns null after timeoutMs. */
    public ReceivedFrame await(Predicate<ReceivedFrame> p, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (ReceivedFrame f : received)
                if (p.test(f))
                    return f;
            if (System.currentTimeMillis() > end)
                return null;
            Thread.sleep(20);
        }
    }

    /** Waits until the MQTT client is connected, true if it is. */
    public boolean awaitMqtt(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isMqttConnected() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return isMqttConnected();
    }

    // ------------------------------------------------------------------ frames

    /** Handles one frame from a link; answers go to reply (bare frames, bus header added here). */
    private void onFrame(String via, byte[] frame, String token, Consumer<byte[]> reply) {
        boolean tokenOk = frame.length >= 7
                && Arrays.equals(Arrays.copyOf(frame, 6), token.getBytes(StandardCharsets.ISO_8859_1));
        byte[] body = frame.length > 6 ? Arrays.copyOfRange(frame, 6, frame.length) : new byte[0];
        if (body.length >= 8 && body[0] == 14) {
            String slaveSerial = new String(body, 1, 6, StandardCharsets.ISO_8859_1);
            byte[] inner = Arrays.copyOfRange(body, 8, body.length);
            received.add(new ReceivedFrame(via, slaveSerial, frame, inner, tokenOk));
            log(via + " <- " + slaveSerial + " (bus) " + Arrays.toString(inner) + (tokenOk ? "" : " BAD TOKEN"));
            DeviceState slave = slaves.get(slaveSerial);
            if (!tokenOk || slave == null)
                return;
            byte[] header = new byte[8];
            header[0] = 14;
            System.arraycopy(body, 1, header, 1, 6);
            header[7] = (byte) (slaveCodes.get(slaveSerial) + 50);
            slave.handle(inner, r -> reply.accept(DeviceState.concat(header, r)));
            return;
        }
        received.add(new ReceivedFrame(via, config.serial, frame, body, tokenOk));
        log(via + " <- " + Arrays.toString(body) + (tokenOk ? "" : " BAD TOKEN"));
        if (tokenOk)
            device.handle(body, reply);
    }

    /** Splits a decoded TCP chunk where the local token starts a new frame. */
    private List<byte[]> splitFrames(byte[] data) {
        byte[] token = config.localToken.getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        for (int i = 7; i + 7 <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + 6), token) && data[i + 6] >= 1 && data[i + 6] <= 14) {
                frames.add(Arrays.copyOfRange(data, start, i));
                start = i;
                i += 6;
            }
        }
        frames.add(Arrays.copyOfRange(data, start, data.length));
        return frames;
    }

    // ------------------------------------------------------------------ TCP

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = tcpServer.accept();
                TcpSession session = new TcpSession(s);
                sessions.add(session);
                session.start();
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    private class TcpSession {
        final Socket socket;
        final byte key;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        volatile boolean open = true;

        TcpSession(Socket socket) {
            this.socket = socket;
            byte k;
            do {
                k = (byte) random.nextInt(256);
            } while (k == 0);
            this.key = k;
        }

        void start() {
            Thread reader = new Thread(this::readLoop, "board-tcp-read-" + config.serial);
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(this::writeLoop, "board-tcp-write-" + config.serial);
            writer.setDaemon(true);
            writer.start();
        }

        void readLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                synchronized (this) {
                    os.write(new byte[]{key});
                    os.flush();
                }
                log("tcp session " + socket.getRemoteSocketAddress() + " key " + (key & 0xFF));
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    if (n == 0)
                        continue;
                    byte[] data = SecurityProtocol.decodeByRandom(Arrays.copyOf(buf, n), key);
                    for (byte[] frame : splitFrames(data)) {
                        if (frame.length < 7)
                            continue;   // heartbeat byte before the key, or noise
                        onFrame("tcp", frame, config.localToken, out::add);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void writeLoop() {
            try {
                while (open) {
                    byte[] frame = out.take();
                    if (frame.length == 0)
                        continue;
                    OutputStream os = socket.getOutputStream();
                    synchronized (this) {
                        os.write(SecurityProtocol.codeByRandom(frame, key));
                        os.flush();
                    }
                    log("tcp -> " + Arrays.toString(frame));
                    // keeps frames apart: the app takes some frame types as the whole read
                    Thread.sleep(40);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }

        void close() {
            open = false;
            out.add(new byte[0]);
            Board.close(socket);
            sessions.remove(this);
        }
    }

    // ------------------------------------------------------------------ MQTT

    private void mqttConnectLoop() {
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                MqttClient client = new MqttClient(config.brokerUri, "board-" + config.serial + "-" + random.nextInt(100000),
                        new MemoryPersistence());
                MqttConnectOptions o = new MqttConnectOptions();
                o.setUserName(config.mqttUser);
                o.setPassword(config.mqttPassword.toCharArray());
                o.setCleanSession(true);
                o.setAutomaticReconnect(true);
                o.setConnectionTimeout(5);
                if (config.brokerUri.startsWith("ssl"))
                    o.setSocketFactory(StubsTls.clientContext().getSocketFactory());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        log("mqtt connection lost: " + cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        byte[] payload = message.getPayload();
                        mqttWorker.execute(() -> onMqtt(payload));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                client.connect(o);
                client.subscribe(config.serial + "/sys", 0);
                synchronized (this) {
                    if (!running) {
                        client.disconnectForcibly(200, 200);
                        client.close();
                        return;
                    }
                    mqtt = client;
                }
                log("mqtt connected to " + config.brokerUri + " as " + config.mqttUser);
                return;
            } catch (Exception e) {
                log("mqtt connect failed: " + e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void onMqtt(byte[] payload) {
        if ("gscode".equals(new String(payload, StandardCharsets.ISO_8859_1))) {
            received.add(new ReceivedFrame("mqtt", config.serial, payload, payload, true));
            log("mqtt <- gscode");
            publish(onboardingReply());
            return;
        }
        byte[] tk = config.internetToken.getBytes(StandardCharsets.ISO_8859_1);
        onFrame("mqtt", payload, config.internetToken, r -> publish(DeviceState.concat(new byte[]{tk[4], tk[5]}, r)));
    }

    private void publish(byte[] payload) {
        try {
            MqttClient m = mqtt;
            if (m == null || !m.isConnected())
                return;
            MqttMessage msg = new MqttMessage(payload);
            msg.setQos(0);
            m.publish(config.serial + "/app", msg);
            log("mqtt -> " + Arrays.toString(payload));
        } catch (Exception e) {
            log("mqtt publish failed: " + e);
        }
    }

    /** The answer to SimCardActivity's "gscode" (see the class comment). */
    public byte[] onboardingReply() {
        BoardConfig.Onboarding mode = config.onboarding;
        if (mode == BoardConfig.Onboarding.AUTO)
            mode = config.slaves.isEmpty() ? BoardConfig.Onboarding.TOKEN : BoardConfig.Onboarding.BUS;
        switch (mode) {
            case TOKEN_IP: {
                byte[] a = addressBytes();
                String hex = String.format("%02X%02X%02X%02X", a[0] & 0xFF, a[1] & 0xFF, a[2] & 0xFF, a[3] & 0xFF);
                return (config.internetToken + "-" + hex).getBytes(StandardCharsets.ISO_8859_1);
            }
            case BUS: {
                StringBuilder sb = new StringBuilder("B:" + config.slaves.size() + ":" + config.internetToken + ":"
                        + config.firmware + ":");
                appendSlaves(sb);
                return withCrc(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            default:
                return config.internetToken.getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    // ------------------------------------------------------------------ UDP

    /** The discovery answer, encoded as sent (see io.md: plain 9 fields or the bus-master form). */
    public byte[] discoveryReply() {
        String fields = config.typeCode + ":" + config.serial + ":" + config.firmware + ":" + config.fqdn + ":"
                + config.mqttPort + ":" + config.mqttUser + ":" + config.mqttPassword + ":" + config.localToken + ":"
                + config.internetToken;
        if (config.slaves.isEmpty())
            return SecurityProtocol.codeByConstant(fields.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder sb = new StringBuilder("B:" + config.slaves.size() + ":" + fields + ":");
        appendSlaves(sb);
        return withCrc(SecurityProtocol.codeByConstant(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    private void appendSlaves(StringBuilder sb) {
        for (BoardConfig.Slave s : config.slaves)
            sb.append(s.code + 50).append(':').append(s.serial).append(':').append(s.firmware).append(':');
    }

    private static byte[] withCrc(byte[] data) {
        int crc = NetUtils.calculateCRC16XMODEM(data);
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (crc >> 8);
        r[data.length + 1] = (byte) crc;
        return r;
    }

    private byte[] addressBytes() {
        byte[] r = new byte[4];
        try {
            byte[] a = InetAddress.getByName(config.address).getAddress();
            System.arraycopy(a, 0, r, 0, 4);
        } catch (Exception ignored) {
        }
        return r;
    }

    private void answerUdp(String text, SocketAddress to) {
        byte[] reply = null;
        if (text.equals("rad")) {
            reply = discoveryReply();
        } else if (text.startsWith("rad")) {
            for (String t : text.substring(3).split(":"))
                if (t.equals(config.localToken))
                    reply = SecurityProtocol.codeByConstant(config.serial.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (reply == null)
            return;
        try {
            udpReply.send(new DatagramPacket(reply, reply.length, to));
            log("udp -> " + to + " for \"" + text + "\"");
        } catch (IOException e) {
            log("udp send failed: " + e);
        }
    }

    /** One listener on 0.0.0.0:56792 for all boards of this JVM; each board answers from its address. */
    private static class Discovery implements Runnable {
        final DatagramSocket socket;

        Discovery() throws IOException {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(UDP_PORT));
        }

        static synchronized void ensure() throws IOException {
            synchronized (Board.class) {
                if (discovery == null) {
                    discovery = new Discovery();
                    Thread t = new Thread(discovery, "board-udp");
                    t.setDaemon(true);
                    t.start();
                }
            }
        }

        @Override
        public void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    byte[] data = SecurityProtocol.decodeByConstant(Arrays.copyOf(p.getData(), p.getLength()));
                    String text = new String(data, StandardCharsets.ISO_8859_1);
                    log("udp <- " + p.getSocketAddress() + " \"" + text + "\"");
                    for (Board b : RUNNING)
                        if (b.config.lan && b.running)
                            b.answerUdp(text, p.getSocketAddress());
                } catch (IOException e) {
                    if (socket.isClosed())
                        return;
                }
            }
        }

        void close() {
            socket.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception ignored) {
        }
    }

    private static void log(String s) {
        if (verbose)
            System.out.println("[board] " + s);
    }

    /**
     * Runs boards until killed. No arguments: board 1, a 6-channel relay box. Otherwise each
     * argument is n:type[:slaveType/slaveSerial,...], e.g. "1:1 2:4 3:5 4:7:54/500001".
     */
    public static void main(String[] args) throws Exception {
        verbose = true;
        List<BoardConfig> configs = new ArrayList<>();
        if (args.length == 0)
            args = new String[]{"1:1"};
        for (String a : args) {
            String[] p = a.split(":");
            BoardConfig c = BoardConfig.preset(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            if (p.length > 2)
                for (String s : p[2].split(",")) {
                    String[] q = s.split("/");
                    int code = Integer.parseInt(q[0]);
                    c.slave(code > 50 ? code - 50 : code, q[1], 12);
                }
            configs.add(c);
        }
        for (Board b : start(configs.toArray(new BoardConfig[0])))
            System.out.println("board " + b.config.serial + " type " + b.config.typeCode + " at " + b.config.address
                    + " fqdn " + b.config.fqdn + " onboarding code " + b.config.onboardingCode());
        Thread.currentThread().join();
    }
}
