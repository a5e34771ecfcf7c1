/*
 * Stand-in for our hardware (not part of the app): the outputs, settings and stored programs of
 * one simulated device (a board or a slave on its bus), and its answers to the app's commands,
 * written from the frames io.CommandFactory builds and the frames the app's receivers parse.
 */
package ir.obrimex.stubs.board;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Commands are handled from the command byte on (the 6-byte token already checked and removed);
 * answers go to the given sink as bare frames [code, data...] (the Board adds transport, token
 * bytes and bus header). Answers:
 * <ul>
 * <li>1 control / 3-0 status request / 8 switch scenario / 6 momentary or RGB effect:
 * status [1, ...]: relay boxes [1, mask hi, mask lo]; dimmer and RGB [1, v1..v6, speed1, speed2,
 * brightness1, brightness2, music]; thermostat [1, 25 bytes, see BoardConfig.Climate];
 * universal remote [1, 0, 0] (no IR data).</li>
 * <li>3-1 and every program add (2, long frame) or remove (2, 8 bytes): the programs list
 * [6, n, n x (hour, minute, days, id, name 30 bytes)].</li>
 * <li>3-2 and 4 lock: [7, locked 0/1, firmware]. 5 firmware update: [5, 1].</li>
 * <li>7 scenario: [8, code] (code 0 = a direct list, whose items are also applied).
 * 13 bus scenario: [13, input number].</li>
 * <li>9 time: [9, six stored bytes] (a frame of six 60s only asks). 10 input setting: [10, 4 bytes]
 * (item 0 only asks). 11 inputs: [11, mask hi, mask lo].</li>
 * <li>12 Wi-Fi ssid 0x7E pass 0x7E: [12, 1]; 12 with a single 0: [12, a, b, c, d] (the address).</li>
 * <li>Remote misc (6, remote only): 1 learn one code, 2/3/4/5 learn 1/2/4/6 codes: after
 * {@link #learnDelayMs} [1, unit, count, count x unit bytes] (for misc 1 count is 1, so the
 * custom-remote screen reads [1, len, 1, code]); 6 clears, 7 stops learning.
 * IR send [1, len, code]: recorded in {@link #irSends()}, matched against the learned codes;
 * answered [1, 0, 0].</li>
 * </ul>
 */
public class DeviceState {

    /** One timer program as the device keeps it. */
    public static class StoredProgram {
        public final int id;
        public final int hour;
        public final int minute;
        public final int days;
        public final String name;
        /** The whole add frame from the command byte on. */
        public final byte[] frame;

        StoredProgram(int id, int hour, int minute, int days, String name, byte[] frame) {
            this.id = id;
            this.hour = hour;
            this.minute = minute;
            this.days = days;
            this.name = name;
            this.frame = frame;
        }

        @Override
        public String toString() {
            return "Program#" + id + " " + hour + ":" + minute + " days=" + days + " " + name;
        }
    }

    /** One IR code the app asked the remote to send. */
    public static class IrSend {
        public final byte[] code;
        public final boolean matched;

        IrSend(byte[] code, boolean matched) {
            this.code = code;
            this.matched = matched;
        }
    }

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "board-timer");
        t.setDaemon(true);
        return t;
    });

    private final String serial;
    private final int typeCode;
    private int firmware;
    private final BoardConfig.Climate climate;
    private final String address;

    private int relayMask;
    private int inputMask;
    private int inputSettings;
    private final byte[] levels = new byte[6];
    private final byte[] controls = {100, 100, 100, 100};
    private int music;
    private int lastEffect = -1;
    private final byte[] climateBytes = new byte[25];
    private boolean locked;
    private final byte[] time = {14, 0, 1, 12, 0, 0};
    private String wifiSsid;
    private String wifiPassword;
    private String updateServer;
    private int updatePort;
    private int updateVersion;
    private final List<StoredProgram> programs = new ArrayList<>();
    private final Map<Integer, byte[]> scenarios = new LinkedHashMap<>();
    private final Map<Integer, byte[]> busScenarios = new LinkedHashMap<>();
    private final List<byte[]> learnedCodes = new ArrayList<>();
    private final List<IrSend> irSends = new ArrayList<>();
    private final Deque<byte[]> nextIrCodes = new ArrayDeque<>();
    private final Random random = new Random();
    private boolean learning;
    /** Delay before a learned code (or a remote scenario assignment) is answered. */
    public volatile long learnDelayMs = 300;
    /** IR codes are this long when made up by the board. */
    public volatile int irCodeLength = 8;

    public DeviceState(String serial, int typeCode, int firmware, BoardConfig.Climate climate, String address) {
        this.serial = serial;
        this.typeCode = typeCode;
        this.firmware = firmware;
        this.climate = climate == null ? BoardConfig.Climate.THERMOSTAT : climate;
        this.address = address;
        initClimate();
    }

    // ------------------------------------------------------------------ accessors for tests

    public String serial() {
        return serial;
    }

    public int typeCode() {
        return typeCode;
    }

    public synchronized int firmware() {
        return firmware;
    }

    /** Relay outputs, bit n-1 = output n. */
    public synchronized int relayMask() {
        return relayMask;
    }

    public synchronized boolean relay(int output) {
        return (relayMask & (1 << (output - 1))) != 0;
    }

    public synchronized void setRelayMask(int mask) {
        relayMask = mask & 0xFFFF;
    }

    /** Inputs, bit n-1 = input n (answered to command 11). */
    public synchronized int inputMask() {
        return inputMask;
    }

    public synchronized void setInputMask(int mask) {
        inputMask = mask & 0xFFFF;
    }

    /** Input settings, bit n-1 = item n of DeviceInputsSettingDialog. */
    public synchronized int inputSettings() {
        return inputSettings;
    }

    /** Dimmer / RGB channel values 0..255 (channels 1..6; RGB output 1 = 1-3, output 2 = 4-6). */
    public synchronized int[] dimmerLevels() {
        int[] r = new int[6];
        for (int i = 0; i < 6; i++)
            r[i] = levels[i] & 0xFF;
        return r;
    }

    public synchronized void setDimmerLevel(int channel, int value) {
        levels[channel - 1] = (byte) value;
    }

    /** Dimmer / RGB control bytes: speed1, speed2, brightness1, brightness2. */
    public synchronized int[] dimmerControls() {
        return new int[]{controls[0], controls[1], controls[2], controls[3]};
    }

    public synchronized int music() {
        return music;
    }

    /** Last RGB light effect number, -1 if none. */
    public synchronized int lastEffect() {
        return lastEffect;
    }

    /** The thermostat board's 25 status bytes (see BoardConfig.Climate), a copy. */
    public synchronized byte[] climateBytes() {
        return climateBytes.clone();
    }

    public synchronized void setClimateByte(int index, int value) {
        climateBytes[index] = (byte) value;
        updateClimateStatus();
    }

    public synchronized boolean locked() {
        return locked;
    }

    /** Stored time bytes: timezone, DST, day, hour, minute, second. */
    public synchronized byte[] time() {
        return time.clone();
    }

    public synchronized String wifiSsid() {
        return wifiSsid;
    }

    public synchronized String wifiPassword() {
        return wifiPassword;
    }

    public synchronized String updateServer() {
        return updateServer;
    }

    public synchronized int updatePort() {
        return updatePort;
    }

    public synchronized int updateVersion() {
        return updateVersion;
    }

    public synchronized List<StoredProgram> programs() {
        return new ArrayList<>(programs);
    }

    /** External scenarios (command 7 with a code), by scenario code: frame from the command byte. */
    public synchronized Map<Integer, byte[]> scenarios() {
        return new LinkedHashMap<>(scenarios);
    }

    /** Bus scenarios (command 13), by input number: frame from the command byte. */
    public synchronized Map<Integer, byte[]> busScenarios() {
        return new LinkedHashMap<>(busScenarios);
    }

    public synchronized List<byte[]> learnedCodes() {
        return new ArrayList<>(learnedCodes);
    }

    public synchronized List<IrSend> irSends() {
        return new ArrayList<>(irSends);
    }

    /** Codes the next learning answers use (in order) instead of made-up ones. */
    public synchronized void queueIrCode(byte[] code) {
        nextIrCodes.add(code.clone());
    }

    public boolean isRelayBox() {
        switch (typeCode) {
            case 1: case 2: case 7: case 8: case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                return true;
            default:
                return false;
        }
    }

    public boolean isDimmerOrRgb() {
        return typeCode == 4 || typeCode == 9;
    }

    public boolean isThermostat() {
        return typeCode == 5;
    }

    public boolean isRemote() {
        return typeCode == 3;
    }

    // ------------------------------------------------------------------ commands

    /**
     * Handles one command (from the command byte on) and sends the answers to out. Delayed
     * answers (learned IR codes, momentary release) go to out later from a timer thread.
     */
    public synchronized void handle(byte[] c, Consumer<byte[]> out) {
        if (c.length == 0)
            return;
        int cmd = c[0] & 0xFF;
        switch (cmd) {
            case 1:
                if (isRemote()) {
                    irSend(c);
                    out.accept(new byte[]{1, 0, 0});
                    return;
                }
                boolean reply = control(c);
                if (reply)
                    out.accept(status());
                break;
            case 2:
                if (c.length == 2)
                    removeProgram(c[1] & 0xFF);
                else if (c.length > 33)
                    addProgram(c);
                out.accept(programList());
                break;
            case 3:
                int kind = c.length > 1 ? c[1] : 0;
                if (kind == 1)
                    out.accept(programList());
                else if (kind == 2)
                    out.accept(parameters());
                else
                    out.accept(status());
                break;
            case 4:
                if (c.length > 1)
                    locked = c[1] == 1;
                out.accept(parameters());
                break;
            case 5:
                firmwareUpdate(c);
                out.accept(new byte[]{5, 1});
                break;
            case 6:
                misc(c, out);
                break;
            case 7:
                scenario(c, out);
                break;
            case 8:
                switchScenario(c);
                out.accept(status());
                break;
            case 9:
                if (c.length >= 7) {
                    boolean ask = true;
                    for (int i = 1; i < 7; i++)
                        if (c[i] != 60) ask = false;
                    if (!ask)
                        System.arraycopy(c, 1, time, 0, 6);
                }
                out.accept(concat(new byte[]{9}, time));
                break;
            case 10:
                if (c.length >= 3 && c[1] != 0) {
                    int bit = 1 << ((c[1] & 0xFF) - 1);
                    if (c[2] != 0)
                        inputSettings |= bit;
                    else
                        inputSettings &= ~bit;
                }
                // DeviceInputsSettingDialog swaps the bytes in pairs: [B1, B0, B3, B2] of the word
                out.accept(new byte[]{10, (byte) (inputSettings >> 8), (byte) inputSettings,
                        (byte) (inputSettings >> 24), (byte) (inputSettings >> 16)});
                break;
            case 11:
                out.accept(new byte[]{11, (byte) (inputMask >> 8), (byte) inputMask});
                break;
            case 12:
                if (c.length == 2 && c[1] == 0) {
                    out.accept(concat(new byte[]{12}, addressBytes()));
                } else {
                    wifi(c);
                    out.accept(new byte[]{12, 1});
                }
                break;
            case 13:
                int input = c.length > 1 ? c[1] : 0;
                busScenarios.put(input, c.clone());
                out.accept(new byte[]{13, (byte) input});
                break;
            default:
                break;
        }
    }

    /** Applies a control command; returns whether the app wants an answer. */
    private boolean control(byte[] c) {
        if (isRelayBox()) {
            if (c.length >= 3)
                setRelay(c[1] & 0xFF, c[2] != 0);
            return true;
        }
        if (isDimmerOrRgb()) {
            if (c.length < 12)
                return true;
            int mask = c[1] & 0x3F;
            for (int i = 0; i < 6; i++) {
                if (mask == 0 || (mask & (1 << i)) != 0)
                    levels[i] = c[2 + i];
            }
            for (int i = 0; i < 4; i++) {
                if (c[8 + i] != 101)
                    controls[i] = c[8 + i];
            }
            music = (c[1] & 0x40) != 0 ? 1 : 0;
            return (c[1] & 0x80) == 0;
        }
        if (isThermostat()) {
            if (c.length >= 5)
                climateControl(c[1] & 0xFF, c[2], c[3], c[4]);
            return true;
        }
        return true;
    }

    private void setRelay(int output, boolean on) {
        if (output < 1 || output > 16)
            return;
        if (on)
            relayMask |= 1 << (output - 1);
        else
            relayMask &= ~(1 << (output - 1));
    }

    private void climateControl(int output, byte mode, byte set, byte diff) {
        byte[] b = climateBytes;
        if (output >= 1 && output <= 5 && climate == BoardConfig.Climate.THERMOSTAT) {
            int r = (output - 1) * 5;
            b[r + 2] = mode;
            b[r + 3] = set;
            b[r + 4] = diff;
        } else if ((output == 6 || output == 7) && climate == BoardConfig.Climate.FANCOIL) {
            int r = output == 6 ? 1 : 6;
            b[r + 1] = mode;
            b[r + 2] = set;
            b[r + 3] = diff;
        } else if (output == 8 && climate == BoardConfig.Climate.FANCOIL) {
            b[12] = mode;
            b[13] = set;
            b[14] = diff;
        } else if (output == 9 && climate == BoardConfig.Climate.POWERPLANT) {
            b[2] = mode;
            if (set != 0)
                b[3] = set;
            b[4] = diff;
        }
        updateClimateStatus();
    }

    private void initClimate() {
        byte[] b = climateBytes;
        switch (climate) {
            case THERMOSTAT:
                for (int r = 0; r < 25; r += 5) {
                    b[r] = 44;      // 22.0 degrees
                    b[r + 2] = 0;   // heater
                    b[r + 3] = 25;
                    b[r + 4] = 1;
                }
                break;
            case FANCOIL:
                b[0] = 30;          // outside 15.0
                b[2] = 0;
                b[3] = 44;          // 22.0 (half degrees)
                b[7] = 0;
                b[8] = 44;
                b[10] = 45;         // humidity %
                b[12] = 2;          // humidity off
                b[13] = 50;
                b[14] = 5;
                b[15] = 0;
                b[16] = (byte) 215; // inside 21.5 (tenths, big-endian)
                b[17] = 0;
                b[18] = (byte) 210;
                break;
            case POWERPLANT:
                b[0] = 20;          // outside 10.0
                b[2] = 0;           // mode OFF
                b[3] = 60;
                b[4] = 5;
                b[5] = 55;
                b[6] = 45;
                b[7] = 44;
                b[8] = 43;
                break;
        }
        updateClimateStatus();
    }

    private void updateClimateStatus() {
        byte[] b = climateBytes;
        switch (climate) {
            case THERMOSTAT:
                for (int r = 0; r < 25; r += 5)
                    b[r + 1] = (byte) (onFor(b[r + 2], b[r] / 2.0, b[r + 3]) ? 1 : 0);
                break;
            case FANCOIL:
                b[1] = fanStatus(b[2]);
                b[6] = fanStatus(b[7]);
                b[11] = (byte) (onFor(b[12], b[10] & 0xFF, b[13]) ? 1 : 0);
                break;
            case POWERPLANT:
                boolean auto = b[2] == 1;
                b[1] = (byte) (auto ? 7 : 6);
                b[9] = b[10] = b[11] = (byte) (auto ? 1 : 0);
                break;
        }
    }

    /** Mode 0 heater/humidify, 1 cooler/dry, 2 off, 3 on. */
    private static boolean onFor(byte mode, double current, byte set) {
        switch (mode) {
            case 0:
                return current < set;
            case 1:
                return current > set;
            case 3:
                return true;
            default:
                return false;
        }
    }

    /** FanCoilInfo mode byte: bit 4 on, bits 0-1 speed -> status 2 off, 3 slow, 4 medium, 5 fast. */
    private static byte fanStatus(byte mode) {
        if ((mode & 0x10) == 0)
            return 2;
        int speed = mode & 0x03;
        return (byte) (speed == 3 ? 4 : 3 + speed);
    }

    /** The status frame [1, ...] of this device's type. */
    public synchronized byte[] status() {
        if (isDimmerOrRgb()) {
            byte[] r = new byte[12];
            r[0] = 1;
            System.arraycopy(levels, 0, r, 1, 6);
            System.arraycopy(controls, 0, r, 7, 4);
            r[11] = (byte) music;
            return r;
        }
        if (isThermostat())
            return concat(new byte[]{1}, climateBytes);
        if (isRemote())
            return new byte[]{1, 0, 0};
        return new byte[]{1, (byte) (relayMask >> 8), (byte) relayMask};
    }

    private byte[] parameters() {
        return new byte[]{7, (byte) (locked ? 1 : 0), (byte) firmware};
    }

    private void addProgram(byte[] c) {
        int n = c.length;
        byte[] nameBytes = Arrays.copyOfRange(c, n - 30, n);
        int len = 0;
        while (len < 30 && nameBytes[len] != 0)
            len++;
        String name = new String(nameBytes, 0, len, StandardCharsets.UTF_8);
        int id = 1;
        while (programId(id) != null)
            id++;
        programs.add(new StoredProgram(id, c[n - 33], c[n - 32], c[n - 31], name, c.clone()));
    }

    private StoredProgram programId(int id) {
        for (StoredProgram p : programs)
            if (p.id == id)
                return p;
        return null;
    }

    private void removeProgram(int id) {
        programs.removeIf(p -> p.id == id);
    }

    /**
     * [6, n, records]: each record hour, minute, days, id, 30 name bytes. ProgrammingFragment
     * hands the first record byte to Program as the hour and the second as the minute.
     */
    private byte[] programList() {
        byte[] r = new byte[2 + programs.size() * 34];
        r[0] = 6;
        r[1] = (byte) programs.size();
        int p = 2;
        for (StoredProgram prog : programs) {
            r[p] = (byte) prog.hour;
            r[p + 1] = (byte) prog.minute;
            r[p + 2] = (byte) prog.days;
            r[p + 3] = (byte) prog.id;
            byte[] name = prog.name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, r, p + 4, Math.min(30, name.length));
            p += 34;
        }
        return r;
    }

    private void firmwareUpdate(byte[] c) {
        if (c.length < 2)
            return;
        updateVersion = c[1] & 0xFF;
        String s = new String(c, 2, c.length - 2, StandardCharsets.ISO_8859_1);
        int a = s.indexOf(':');
        int b = s.indexOf(':', a + 1);
        if (a >= 0 && b > a) {
            updateServer = s.substring(a + 1, b);
            int pos = 2 + b + 1;
            if (pos + 1 < c.length)
                updatePort = ((c[pos] & 0xFF) << 8) | (c[pos + 1] & 0xFF);
        }
    }

    private void wifi(byte[] c) {
        int a = indexOf(c, (byte) 0x7e, 1);
        if (a < 0)
            return;
        int b = indexOf(c, (byte) 0x7e, a + 1);
        if (b < 0)
            b = c.length;
        wifiSsid = new String(c, 1, a - 1, StandardCharsets.UTF_8);
        wifiPassword = new String(c, a + 1, b - a - 1, StandardCharsets.UTF_8);
    }

    private void misc(byte[] c, Consumer<byte[]> out) {
        if (c.length < 2)
            return;
        if (isRemote()) {
            int code = c[1];
            int count;
            switch (code) {
                case 1:
                case 2:
                    count = 1;
                    break;
                case 3:
                    count = 2;
                    break;
                case 4:
                    count = 4;
                    break;
                case 5:
                    count = 6;
                    break;
                case 6:
                    learnedCodes.clear();
                    return;
                case 7:
                default:
                    learning = false;
                    return;
            }
            learning = true;
            final int n = count;
            TIMER.schedule(() -> answerLearning(n, out), learnDelayMs, TimeUnit.MILLISECONDS);
            return;
        }
        if (isRelayBox()) {
            // momentary: on now, off after the given seconds
            final int output = c[1] & 0xFF;
            int seconds = c.length > 2 ? c[2] & 0xFF : 1;
            setRelay(output, true);
            out.accept(status());
            TIMER.schedule(() -> {
                synchronized (DeviceState.this) {
                    setRelay(output, false);
                    out.accept(status());
                }
            }, seconds * 1000L, TimeUnit.MILLISECONDS);
            return;
        }
        if (isDimmerOrRgb() && c.length >= 9) {
            // RGB effect: output, effect, r1 g1 b1 r2 g2 b2
            lastEffect = c[2] & 0xFF;
            System.arraycopy(c, 3, levels, 0, 6);
            out.accept(status());
        }
    }

    private void answerLearning(int count, Consumer<byte[]> out) {
        synchronized (this) {
            if (!learning)
                return;
            learning = false;
            List<byte[]> codes = new ArrayList<>();
            int unit = irCodeLength;
            for (int i = 0; i < count; i++) {
                byte[] code = nextIrCodes.poll();
                if (code == null) {
                    code = new byte[unit];
                    random.nextBytes(code);
                    code[0] = 0x49;
                }
                if (i == 0)
                    unit = code.length;
                codes.add(Arrays.copyOf(code, unit));
            }
            byte[] r = new byte[3 + count * unit];
            r[0] = 1;
            r[1] = (byte) unit;
            r[2] = (byte) count;
            for (int i = 0; i < count; i++) {
                System.arraycopy(codes.get(i), 0, r, 3 + i * unit, unit);
                learnedCodes.add(codes.get(i));
            }
            out.accept(r);
        }
    }

    private void irSend(byte[] c) {
        int len = c.length > 1 ? c[1] & 0xFF : 0;
        byte[] code = Arrays.copyOfRange(c, 2, Math.min(c.length, 2 + len));
        boolean matched = false;
        for (byte[] l : learnedCodes)
            if (Arrays.equals(l, code))
                matched = true;
        irSends.add(new IrSend(code, matched));
    }

    private void scenario(byte[] c, Consumer<byte[]> out) {
        int code = c.length > 1 ? c[1] & 0xFF : 0;
        int count = c.length > 2 ? c[2] & 0xFF : 0;
        if (code != 0 && count == 0 && c.length == 3) {
            // remote event scenario: waits for a key of a remote, then reports the assignment
            scenarios.put(code, c.clone());
            TIMER.schedule(() -> out.accept(new byte[]{8, (byte) code}), learnDelayMs, TimeUnit.MILLISECONDS);
            return;
        }
        if (code == 0) {
            applyDirectList(c, count);
        } else {
            scenarios.put(code, c.clone());
        }
        out.accept(new byte[]{8, (byte) code});
        if (code == 0)
            out.accept(status());
    }

    /** Direct scenario list: items are control bytes (after the command byte) plus 2 delay bytes. */
    private void applyDirectList(byte[] c, int count) {
        int p = 3;
        for (int i = 0; i < count && p < c.length; i++) {
            int len;
            if (isRelayBox())
                len = 2;
            else if (isDimmerOrRgb())
                len = 11;
            else if (isThermostat())
                len = 4;
            else if (isRemote())
                len = 1 + (c[p] & 0xFF);
            else
                return;
            if (p + len > c.length)
                return;
            byte[] control = concat(new byte[]{1}, Arrays.copyOfRange(c, p, p + len));
            if (isRemote())
                irSend(control);
            else
                control(control);
            p += len + 2;
        }
    }

    private void switchScenario(byte[] c) {
        if (c.length < 5)
            return;
        int word = ((c[1] & 0xFF) << 24) | ((c[2] & 0xFF) << 16) | ((c[3] & 0xFF) << 8) | (c[4] & 0xFF);
        int affected = word & 0xFFFF;
        int states = (word >>> 16) & 0xFFFF;
        relayMask = (relayMask & ~affected) | (states & affected);
    }

    private byte[] addressBytes() {
        byte[] r = new byte[4];
        try {
            String[] p = address.split("\\.");
            for (int i = 0; i < 4; i++)
                r[i] = (byte) Integer.parseInt(p[i]);
        } catch (Exception ignored) {
        }
        return r;
    }

    static int indexOf(byte[] a, byte v, int from) {
        for (int i = from; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
