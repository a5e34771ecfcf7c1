/*
 * Stand-in for our hardware (not part of the app): the settings of one simulated board, read by
 * Board. See Board for what a board answers.
 */
package ir.obrimex.stubs.board;

import java.util.ArrayList;
import java.util.List;

/**
 * Public fields, set directly or with the chaining setters. {@link #preset(int, int)} gives board n
 * (1..16) the values stubs/sandbox.sh registers with the broker and the hosts file: serial 1000nn,
 * MQTT user 2000nn, password 3000nn, address 127.0.0.(10+n), fqdn bn.device-cloud.example, local
 * token "LTK0nn", internet token "ITK0nn". Serial, user and password are digits so that the GSM
 * onboarding code ({@link #onboardingCode()}) can carry them.
 * <p>
 * Type codes (Constants.getDeviceCodeFromDeviceType): 1 6-ch, 2 12-ch, 3 universal remote, 4 dimmer,
 * 5 thermostat, 7/8/10 12-ch Black 1/2/3, 9 RGB, 11 1-ch, 12 GSM, 13 2-ch, 14 3-ch, 15 4-ch,
 * 16 data logger.
 */
public class BoardConfig {

    /** How a thermostat board (code 5) fills its 25 status bytes; the app reads them per screen. */
    public enum Climate {
        /** Five thermostat records [temp*2, on 0/1, mode, set, diff] (ControlThermostat). */
        THERMOSTAT,
        /** Two fan coils, humidity, inside temperatures (ControlFanCoil, ControlHumidity). */
        FANCOIL,
        /** Power plant: status 6/7, mode, set, diff, temperatures and pumps (ControlPowerPlant). */
        POWERPLANT
    }

    /** Reply to SimCardActivity's "gscode" query. AUTO: BUS with slaves, else TOKEN. */
    public enum Onboarding { AUTO, TOKEN, TOKEN_IP, BUS }

    /** A device on the board's bus: type code (without the +50), serial (6 chars), firmware. */
    public static class Slave {
        public int code;
        public String serial;
        public int firmware;
        public Climate climate = Climate.THERMOSTAT;

        public Slave(int code, String serial, int firmware) {
            this.code = code;
            this.serial = serial;
            this.firmware = firmware;
        }
    }

    public String serial;
    public int typeCode;
    public int firmware = 12;
    /** 6 characters, as CommandFactory.fillToken copies 6 bytes. */
    public String localToken;
    public String internetToken;
    public String mqttUser;
    public String mqttPassword;
    /** Must end with "device-cloud.example" (the app drops other replies). */
    public String fqdn;
    public int mqttPort = 22199;
    /** Local address the board answers from and serves TCP 1720 on (must be on lo). */
    public String address;
    /** Broker the board's MQTT client connects to. */
    public String brokerUri = "ssl://127.0.0.1:22199";
    public boolean lan = true;
    public boolean mqtt = true;
    public Climate climate = Climate.THERMOSTAT;
    public Onboarding onboarding = Onboarding.AUTO;
    public final List<Slave> slaves = new ArrayList<>();

    public BoardConfig() {
    }

    /** Board n (1..16) of the given type with the sandbox's registered values (class comment). */
    public static BoardConfig preset(int n, int typeCode) {
        BoardConfig c = new BoardConfig();
        String nn = String.format("%02d", n);
        c.serial = "1000" + nn;
        c.typeCode = typeCode;
        c.localToken = "LTK0" + nn;
        c.internetToken = "ITK0" + nn;
        c.mqttUser = "2000" + nn;
        c.mqttPassword = "3000" + nn;
        c.fqdn = "b" + n + ".device-cloud.example";
        c.address = "127.0.0." + (10 + n);
        return c;
    }

    public BoardConfig firmware(int fw) {
        this.firmware = fw;
        return this;
    }

    public BoardConfig climate(Climate climate) {
        this.climate = climate;
        return this;
    }

    public BoardConfig onboarding(Onboarding onboarding) {
        this.onboarding = onboarding;
        return this;
    }

    public BoardConfig lan(boolean lan) {
        this.lan = lan;
        return this;
    }

    public BoardConfig mqtt(boolean mqtt) {
        this.mqtt = mqtt;
        return this;
    }

    public BoardConfig address(String address) {
        this.address = address;
        return this;
    }

    public BoardConfig slave(int code, String serial, int firmware) {
        slaves.add(new Slave(code, serial, firmware));
        return this;
    }

    /**
     * The 20-digit code SimCardActivity reads (typed or scanned): 2-digit type code, then user,
     * serial and password digits interleaved (positions 2,5,..,17 user; 3,6,..,18 serial;
     * 4,7,..,19 password). Needs 6-digit user, serial and password.
     */
    public String onboardingCode() {
        StringBuilder sb = new StringBuilder(String.format("%02d", typeCode));
        for (int i = 0; i < 6; i++)
            sb.append(mqttUser.charAt(i)).append(serial.charAt(i)).append(mqttPassword.charAt(i));
        return sb.toString();
    }
}
