/*
 * Gathers app-wide fixed values and small lookup helpers: network and broker settings, protocol
 * command bytes, appliance keys, backend endpoint names, and default Persian labels for device
 * inputs and scenarios. The nested providers build fresh lists on each call, sizing switch and
 * input lists from a device type. The two device-code methods translate between ObrimexDeviceType
 * and a numeric device code, with 50 added for bus slaves. The bit helpers and md5 are stateless,
 * and nothing here holds mutable state, so the methods can be called in any order.
 */
package ir.obrimex.radkituniversal.utils;

import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Camera;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenario;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Constants {

    public static final String TemplateToken = "xxxyyy";
    public static final String PREFS_DEFAULT_PATH = "/shared_prefs/ir.obrimex.radkituniversal_preferences.xml";

    public static final String BACK_POSTER_IMAGE_FILE_NAME = "back_poster.png";

    /**
     * Discovery text used together with the limited broadcast address and BROADCAST_PORT;
     * TCP_DEFAULT_PORT is a separate port for TCP connections.
     */
    public static final String DISCOVERY_MESSAGE = "rad";
    public static final String L3_BROADCAST_ADDRESS = "255.255.255.255";
    public static final int BROADCAST_PORT = 56792;
    public static final int TCP_DEFAULT_PORT = 1720;
    public static final String OTP_DELIMITER = ":";


    public static final String PREF_MQTT_SERVER_HOST = "mqtt-broker.example";
    /**
     * Built at class initialisation by prefixing a fixed label to PREF_MQTT_SERVER_HOST; the two
     * ports below give the plain and TLS variants.
     */
    public static final String PREF_MQTT_SERVER = "s1." + PREF_MQTT_SERVER_HOST;
    public static final int PREF_MQTT_PORT = 12199;
    public static final int PREF_MQTT_TLS_PORT = 22199;

    // byte commands
    public static final byte MESSAGE_HEADER_BUS_COMMAND = (byte) 0x0E;
    /**
     * Values repeat across names, e.g. 0x06 is shared by the momentary-switch, programs-response
     * and miscellaneous codes, so a byte read back cannot be mapped to one of these names without
     * knowing which message it belongs to.
     */
    public static final byte COMMAND_CODE_CONTROL_SWITCH_SCENARIO = (byte) 0x08;
    public static final byte COMMAND_CODE_CONTROL_SWITCH = (byte) 0x01;
    public static final byte COMMAND_CODE_CONTROL_SWITCH_MOMENTARY = (byte) 0x06;
    public static final byte COMMAND_CODE_SCHEDULE_COMM = (byte) 0x02;
    public static final byte COMMAND_CODE_CONFIG_DEVICE = (byte) 0x05;
    public static final byte COMMAND_CODE_LOCK_DEVICE = (byte) 0x04;
    public static final byte COMMAND_CODE_REQUEST_STATUS = (byte) 0x03;
    //response status
    public static final byte COMMAND_CODE_RESPONSE_STATUS_PROGRAMS = (byte) 0x06;
    public static final byte COMMAND_CODE_RESPONSE_STATUS_PARAMETERS = (byte) 0x07;

    public static final byte COMMAND_CODE_MISCELLANEOUS = (byte) 0x06;
    public static final byte COMMAND_CODE_ADD_DIRECT_SCENARIO_COMM = (byte) 0x07;
    public static final byte COMMAND_CODE_ADD_DIRECT_SCENARIO_RESP = (byte) 0x08;
    public static final byte COMMAND_CODE_ADD_EXT_SCENARIO_COMM = (byte) 0x07;
    public static final byte COMMAND_CODE_ADD_EXT_SCENARIO_RESP = (byte) 0x08;
    public static final byte COMMAND_CODE_DEVICE_SETUP_TIME = (byte) 0x09;
    public static final byte COMMAND_CODE_ADD_BUS_SCENARIO_COMM = (byte) 0x0D;
    public static final byte COMMAND_CODE_DEVICE_INPUTS_SETTINGS = (byte) 0x0A;
    public static final byte COMMAND_CODE_DEVICE_INPUTS_STATUS = (byte) 0x0B;
    public static final byte COMMAND_CODE_DEVICE_NETWORK_CONNECT = (byte) 0x0C;

    public static final byte REQUEST_STATUS_CURRENT_STATUS = 0;
    public static final byte REQUEST_STATUS_SCHEDULE_LIST = 1;
    public static final byte REQUEST_STATUS_PARAMETERS = 2;

    public static final byte MISC_TV_CUSTOM = (byte) 0x01;
    public static final byte MISC_GENERAL_RADIO = (byte) 0x02;
    public static final byte MISC_TC2_1 = (byte) 0x03;
    public static final byte MISC_TC2_2 = (byte) 0x04;
    public static final byte MISC_TC2_3 = (byte) 0x05;
    public static final byte MISC_LEARN_ACCEPT = (byte) 0x06;
    public static final byte MISC_LEARN_CANCEL = (byte) 0x07;


    /**
     * Each key string equals its constant's name, so all sixteen keys are distinct.
     */
    public static final String CLASS_BASE_APPLIANCE_KEY = "CLASS_BASE_APPLIANCE_KEY";
    public static final String CLASS_UD_APPLIANCE_KEY = "CLASS_UD_APPLIANCE_KEY";
    public static final String CLASS_SWITCH_SCENARIO_KEY = "CLASS_SWITCH_SCENARIO_KEY";
    public static final String CLASS_THERMOSTAT_KEY = "CLASS_THERMOSTAT_KEY";
    public static final String CLASS_AIR_CONDITIONER_KEY = "CLASS_AIR_CONDITIONER_KEY";
    public static final String CLASS_SWITCH_REMOTE_KEY = "CLASS_SWITCH_REMOTE_KEY";
    public static final String CLASS_HUMIDITY_KEY = "CLASS_HUMIDITY_KEY";
    public static final String CLASS_SWITCHES_KEY = "CLASS_SWITCHES_KEY";
    public static final String CLASS_RGB_KEY = "CLASS_RGB_KEY";
    public static final String CLASS_DIMMER_KEY = "CLASS_DIMMER_KEY";
    public static final String CLASS_CUSTOM_REMOTE_KEY = "CLASS_CUSTOM_REMOTE_KEY";
    public static final String CLASS_TELEVISION_KEY = "CLASS_TELEVISION_KEY";
    public static final String CLASS_POWER_PLANT_KEY = "CLASS_POWER_PLANT_KEY";
    public static final String CLASS_FAN_COIL_KEY = "CLASS_FAN_COIL_KEY";
    public static final String CLASS_INPUTS_APPLIANCE_KEY = "CLASS_INPUTS_APPLIANCE_KEY";
    public static final String CLASS_CAMERA_APPLIANCE_KEY = "CLASS_CAMERA_APPLIANCE_KEY";

    public static final String ConnectionStatusProperty = "connectionStatus";

    /**
     * Builds a per-device topic by appending a fixed suffix: makeMqttSysTopic("abc") gives
     * "abc/sys" and makeMqttAppTopic below gives "abc/app"; a null id yields "null/sys" by Java
     * string concatenation.
     */
    public static String makeMqttSysTopic(String device_id) {
        return device_id + "/sys";
    }

    public static String makeMqttAppTopic(String device_id) {
        return device_id + "/app";
    }

    /**
     * Hashes the string's bytes, encoded with the platform default charset, using MD5 and appends
     * each digest byte as lowercase hex taken from its unsigned value (b & 0xFF).
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            // Capacity is two characters per digest byte, 32 for the 16-byte MD5 digest.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : hash) {
                sb.append(Integer.toHexString((b & 0xFF)));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the runtime has no MD5 provider, after the stack trace is printed.
        return "";
    }

    /**
     * Sixteen labels with no reserved slot, so index 0 is input 1: twelve inputs, then four
     * scenarios.
     */
    public static String[] getDefaultRelayInputNames() {
        return new String[]{"ورودی ۱", "ورودی ۲", "ورودی ۳", "ورودی ۴", "ورودی ۵", "ورودی ۶", "ورودی ۷", "ورودی ۸", "ورودی ۹", "ورودی ۱۰", "ورودی ۱۱", "ورودی ۱۲", "سناریو ۱", "سناریو ۲", "سناریو ۳", "سناریو ۴"};
    }

    /**
     * Index 0 holds a RESERVED placeholder so that input n sits at index n; twelve inputs follow,
     * then twenty scenarios at indexes 13 to 32, 33 entries in all, in a new mutable list on each
     * call.
     */
    public static List<String> getDefaultInputNames() {
        List<String> out = new ArrayList<>();
        out.add("RESERVED");
        out.add("ورودی ۱");
        out.add("ورودی ۲");
        out.add("ورودی ۳");
        out.add("ورودی ۴");
        out.add("ورودی ۵");
        out.add("ورودی ۶");
        out.add("ورودی ۷");
        out.add("ورودی ۸");
        out.add("ورودی ۹");
        out.add("ورودی ۱۰");
        out.add("ورودی ۱۱");
        out.add("ورودی ۱۲");
        out.add("سناریو ۱");
        out.add("سناریو ۲");
        out.add("سناریو ۳");
        out.add("سناریو ۴");
        out.add("سناریو ۵");
        out.add("سناریو ۶");
        out.add("سناریو ۷");
        out.add("سناریو ۸");
        out.add("سناریو ۹");
        out.add("سناریو ۱۰");
        out.add("سناریو ۱۱");
        out.add("سناریو ۱۲");
        out.add("سناریو ۱۳");
        out.add("سناریو ۱۴");
        out.add("سناریو ۱۵");
        out.add("سناریو ۱۶");
        out.add("سناریو ۱۷");
        out.add("سناریو ۱۸");
        out.add("سناریو ۱۹");
        out.add("سناریو ۲۰");
        return out;
    }

    /**
     * Same reserved slot at index 0, followed by twenty event labels at indexes 1 to 20.
     */
    public static List<String> getDefaultInputNamesRemote() {
        List<String> out = new ArrayList<>();
        out.add("RESERVED");
        out.add("رویداد ۱");
        out.add("رویداد ۲");
        out.add("رویداد ۳");
        out.add("رویداد ۴");
        out.add("رویداد ۵");
        out.add("رویداد ۶");
        out.add("رویداد ۷");
        out.add("رویداد ۸");
        out.add("رویداد ۹");
        out.add("رویداد ۱۰");
        out.add("رویداد ۱۱");
        out.add("رویداد ۱۲");
        out.add("رویداد ۱۳");
        out.add("رویداد ۱۴");
        out.add("رویداد ۱۵");
        out.add("رویداد ۱۶");
        out.add("رویداد ۱۷");
        out.add("رویداد ۱۸");
        out.add("رویداد ۱۹");
        out.add("رویداد ۲۰");
        return out;
    }

    public final static class SwitchListProvider {
        /**
         * Wraps the type in a new ObrimexDevice so the overload below can size the list; the
         * serial passed to each SwitchInfo is whatever a freshly constructed ObrimexDevice
         * reports.
         */
        public static List<SwitchInfo> getStandardSwitchList(ObrimexDeviceType type) {
            ObrimexDevice device = new ObrimexDevice();
            device.setDeviceType(type);
            return getStandardSwitchList(device);
        }

        /**
         * Picks a channel count from the device type and builds one SwitchInfo per channel,
         * numbered from 1, labelled with that number and tagged with the device serial;
         * RelayBox04Channel gives four entries with ids and labels 1 to 4. UNKNOWN and
         * UniversalRemote return null, while any type without a case keeps size 0 and gets an
         * empty list, so callers must handle both.
         */
        public static List<SwitchInfo> getStandardSwitchList(ObrimexDevice device) {
            int size = 0;
            ObrimexDeviceType type = device.getDeviceType();
            // A null device type throws NullPointerException at this switch.
            switch (type) {
                case UNKNOWN:
                    return null;
                case RelayBox01Channel:
                    size = 1;
                    break;
                case RelayBox02Channel:
                case RGB:
                    size = 2;
                    break;
                case RelayBox03Channel:
                    size = 3;
                    break;
                case RelayBox04Channel:
                    size = 4;
                    break;
                case RelayBox06Channel:
                    size = 6;
                    break;
                case RelayBox12Channel:
                case RelayBox12Channel_Black:
                case RelayBox12Channel_Black_2:
                case RelayBox12Channel_Black_3:
                case RelayBox12Channel_GSM:
                    size = 12;
                    break;
                case Thermostat:
                    size = 5;
                    break;
                case UniversalRemote:
                    return null;
            }

            List<SwitchInfo> switchList = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                switchList.add(new SwitchInfo(i + 1, String.valueOf(i + 1), device.getSerialNumber()));
            }

            return switchList;
        }

        /**
         * Unlike the method above, this switches on enum ordinals, so reordering or inserting
         * ObrimexDeviceType constants changes which branch each type takes. Entries get serial
         * "NA" because no device is given.
         */
        public static List<SwitchInfo> getStandardInputsList(ObrimexDeviceType type) {
            // ioSize counts numbered inputs and spdtSize scenario entries; spdtSize starts at 4
            // and only the default branch clears it.
            int ioSize = 0;
            int spdtSize = 4;

            // cases are ObrimexDeviceType ordinals
            switch (type.ordinal()) {
                // These two ordinals return null instead of a list.
                case 4:
                case 9:
                    return null;

                // Ordinal 1 gives 12 inputs plus 4 scenarios, 16 entries; ordinals 2, 3 and 8 keep
                // ioSize 0 and get only the 4 scenarios; any other ordinal gets an empty list.
                case 1:
                case 5:
                case 6:
                case 7:
                case 11:
                    ioSize = 12;
                    break;
                case 2:
                case 3:
                case 8:
                    break;
                default:
                    spdtSize = 0;
                    break;
            }

            List<SwitchInfo> switchList = new ArrayList<>();
            // Declared outside the loops so the scenario loop continues the id numbering where the
            // input loop stopped.
            int i = 0;
            for (i = 0; i < ioSize; i++) {
                String t = "ورودی " + NetUtils.convertToPersianDigits(String.valueOf(i + 1));
                switchList.add(new SwitchInfo(i + 1, t, "NA"));
            }

            for (; i < spdtSize + ioSize; i++) {
                // Subtracting ioSize restarts scenario labels at 1 while ids keep counting: with
                // ioSize 12, i = 12 gives id 13 and label scenario 1, with digits converted to
                // Persian.
                String t = "سناریو " + NetUtils.convertToPersianDigits(String.valueOf(i + 1 - ioSize));
                switchList.add(new SwitchInfo(i + 1, t, "NA"));
            }

            return switchList;
        }
    }

    public final static class ApplianceChooseListProvider {
        /**
         * Returns a new list of 13 freshly constructed appliances in a fixed order on every call,
         * so each caller gets its own instances.
         */
        public static List<Appliance> getChooseAppliances() {
            List<Appliance> appliances = new ArrayList<>();
            appliances.add(new Television());
            appliances.add(new CustomRemote());
            appliances.add(new SwitchRemote());
            appliances.add(new Switches());
            appliances.add(new SwitchScenario());
            appliances.add(new Dimmer());
            appliances.add(new Rgb());
            appliances.add(new Thermostat());
            appliances.add(new FanCoil());
            appliances.add(new Humidity());
            appliances.add(new PowerPlant());
            appliances.add(new Camera());
            appliances.add(new Inputs());
            return appliances;
        }
    }

    /**
     * Maps a type to its device code, and bus slaves get the same code plus 50: RelayBox12Channel
     * is 2, or 52 as a bus slave. Types without a case, such as UNKNOWN, return 0 whatever
     * isBusSlave is, and a null type throws NullPointerException. getDeviceTypeFromDeviceCode
     * reverses this mapping.
     */
    public static byte getDeviceCodeFromDeviceType(final ObrimexDeviceType deviceType, boolean isBusSlave) {
        final int base = isBusSlave ? 50 : 0;
        switch (deviceType) {
            case RelayBox01Channel:
                return (byte) (base + 11);
            case RelayBox02Channel:
                return (byte) (base + 13);
            case RelayBox03Channel:
                return (byte) (base + 14);
            case RelayBox04Channel:
                return (byte) (base + 15);
            case RelayBox06Channel:
                return (byte) (base + 1);
            case RelayBox12Channel:
                return (byte) (base + 2);
            case RelayBox12Channel_Black:
                return (byte) (base + 7);
            case RelayBox12Channel_Black_2:
                return (byte) (base + 8);
            case RelayBox12Channel_Black_3:
                return (byte) (base + 10);
            case RelayBox12Channel_GSM:
                return (byte) (base + 12);
            case Dimmer:
                return (byte) (base + 4);
            case UniversalRemote:
                return (byte) (base + 3);
            case Thermostat:
                return (byte) (base + 5);
            case RGB:
                return (byte) (base + 9);
            case DataLogger:
                return (byte) (base + 16);
        }
        return 0;
    }

    /***
     * returns device type from device code
     *
     * @param deviceCode device code
     * @return @see ObrimexDeviceType, or null for an unknown code
     */
    public static ObrimexDeviceType getDeviceTypeFromDeviceCode(int deviceCode) {
        // Strips the bus-slave offset, so 52 becomes 2 and maps to RelayBox12Channel. The test is
        // strictly greater than 50, so a code of exactly 50 stays 50 and returns null, as do 0 and
        // every unlisted code.
        if (deviceCode > 50)
            deviceCode -= 50;
        switch (deviceCode) {
            case 1:
                return ObrimexDeviceType.RelayBox06Channel;
            case 2:
                return ObrimexDeviceType.RelayBox12Channel;
            case 7:
                return ObrimexDeviceType.RelayBox12Channel_Black;
            case 8:
                return ObrimexDeviceType.RelayBox12Channel_Black_2;
            case 10:
                return ObrimexDeviceType.RelayBox12Channel_Black_3;
            case 12:
                return ObrimexDeviceType.RelayBox12Channel_GSM;
            case 11:
                return ObrimexDeviceType.RelayBox01Channel;
            case 13:
                return ObrimexDeviceType.RelayBox02Channel;
            case 14:
                return ObrimexDeviceType.RelayBox03Channel;
            case 15:
                return ObrimexDeviceType.RelayBox04Channel;
            case 3:
                return ObrimexDeviceType.UniversalRemote;
            case 4:
                return ObrimexDeviceType.Dimmer;
            case 5:
                return ObrimexDeviceType.Thermostat;
            case 9:
                return ObrimexDeviceType.RGB;
            case 16:
                return ObrimexDeviceType.DataLogger;
        }
        return null;
    }


    public static boolean checkBit(int bitset, int bit) {
        // The mask is a long, so the AND is done in long arithmetic and the > 0 test holds even
        // for bit 31 on a negative, sign-extended bitset: checkBit(-2147483648, 31) is true, and
        // checkBit(5, 2) is true while checkBit(5, 1) is false.
        return (bitset & (1L << bit)) > 0;
    }

    /***
     * set bit number bit_number to 1 in bitset and return the new bitset
     *
     * @param bitset -
     * @param bitNumber -
     * @return bitset
     */
    public static int setBit(int bitset, int bitNumber) {
        // The int shift uses only the low five bits of bitNumber, so bitNumber 32 sets bit 0;
        // setBit(5, 1) returns 7.
        bitset |= 1 << bitNumber;
        return bitset;
    }

    // URLs
    public static final String URL_BASE = "https://backend.example/users/";
    /**
     * Relative endpoint names with no host, kept apart from URL_BASE.
     */
    public static final String URL_REQUEST_SMS = "request_sms.php";
    public static final String URL_REQUEST_EMAIL = "request_email.php";
    public static final String URL_VERIFY_OTP = "verify_otp.php";
    public static final String URL_UPLOAD_BACKUP = "upload.php";


}
