/*
 * Builds the byte frames sent to devices, as static methods that share no state. Every make*
 * builder copies the first six bytes of the device token to the start of a byte array and puts a
 * command byte at index 6, followed by a payload specific to that command. The builders cover
 * direct control, scheduled programs, scenarios, device settings and network setup. The external
 * scenario builders decode each ScenarioItem's JSON command with Gson and append one block per
 * item, each ending in a delay code from DelayPickerDialog. For bus devices,
 * makeBusMessageForMaster wraps an already built frame with the slave's serial number and device
 * code, while extractBusHandle and extractBusMessage take received bus frames apart.
 */
package ir.obrimex.radkituniversal.io;

import com.google.gson.Gson;

import ir.obrimex.radkituniversal.activities.SelectRgbActivity;
import ir.obrimex.radkituniversal.dialogs.DelayPickerDialog;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;
import ir.obrimex.radkituniversal.model.scenario.ScenarioItem;
import ir.obrimex.radkituniversal.utils.Constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CommandFactory {

    /**
     * Overwrites the first six bytes of tokenCommand in place with the first six bytes of the
     * token, encoded with the platform default charset, and returns that same array. Both the
     * encoded token and the array must hold at least six bytes, or System.arraycopy throws. Token
     * bytes past the sixth are dropped. Every make* builder below opens its frame with the same
     * six-byte copy.
     */
    public static byte[] fillToken(String token, byte[] tokenCommand) {
        System.arraycopy(token.getBytes(), 0, tokenCommand, 0, 6);
        return tokenCommand;
    }


    /**
     * Starts with the literal prefix rad and appends each non-BUS device's local token followed by
     * a colon, so tokens T1 and T2 give radT1:T2: with a trailing colon. An empty list, or one
     * that holds only BUS devices, yields just rad.
     */
    public static String makeUpdateDevicesIp(List<ObrimexDevice> devices) {
        StringBuilder token = new StringBuilder("rad");
        for (ObrimexDevice device : devices) {
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS))
                continue;
            token.append(device.getLocalToken());
            token.append(":");
        }
        return token.toString();
    }

    /**
     * Reads the six bytes at indexes 1 to 6 of a received bus frame as a UTF-8 string and ignores
     * byte 0 and everything from index 7 on. The frame must be at least seven bytes long, or the
     * copy throws.
     */
    public static String extractBusHandle(byte[] message) {
        byte[] handle = new byte[6];
        System.arraycopy(message, 1, handle, 0, 6);
        return new String(handle, StandardCharsets.UTF_8);
    }

    /**
     * Returns everything after the first eight bytes, so a 20-byte frame yields its last 12 bytes.
     * Exactly eight bytes gives an empty array. A frame shorter than eight bytes gives a negative
     * array size, which throws NegativeArraySizeException.
     */
    public static byte[] extractBusMessage(byte[] message) {
        byte[] busMessage = new byte[message.length - 8];
        System.arraycopy(message, 8, busMessage, 0, busMessage.length);
        return busMessage;
    }

    /**
     * Wraps a frame already built by one of the make* methods for delivery through a master. Bytes
     * 0 to 5 keep the frame's token, byte 6 becomes the bus header constant, bytes 7 to 12 hold
     * the first six bytes of the slave's serial number and byte 13 holds its device code. The
     * original frame, from its command byte onward, follows at 14. The result is 8 bytes longer: a
     * 9-byte switch frame becomes 17 bytes, with its command byte moved from index 6 to 14.
     */
    public static byte[] makeBusMessageForMaster(byte[] message, ObrimexDevice slaveDevice) {
        byte[] busMessage = new byte[message.length + 8];
        System.arraycopy(message, 0, busMessage, 0, 6);
        busMessage[6] = Constants.MESSAGE_HEADER_BUS_COMMAND;
        System.arraycopy(slaveDevice.getSerialNumber().getBytes(), 0, busMessage, 7, 6);
        busMessage[13] = Constants.getDeviceCodeFromDeviceType(slaveDevice.getDeviceType(), true);
        System.arraycopy(message, 6, busMessage, 14, message.length - 6);
        return busMessage;
    }

    /**
     * Eight-byte frame with command byte 3 and the requested status type at index 7.
     */
    public static byte[] makeRequestStatus(String token, byte statusType) {
        byte[] message = new byte[8];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 3;
        message[7] = statusType;
        return message;
    }

    /**
     * Command byte 1 with the switch number at 7, followed by 1 for on or 0 for off. The
     * thermostat, fan coil, power plant, dimmer, RGB and remote direct-control builders share
     * command byte 1 and differ only in payload.
     */
    public static byte[] makeSwitchControl(String token, byte switchNo, boolean onOff) {
        byte[] message = new byte[9];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        message[7] = switchNo;
        message[8] = (onOff) ? (byte) 0x01 : (byte) 0x00;
        return message;
    }

    /**
     * Command byte 6 with the switch number and the on-time in seconds. The on-time is a single
     * byte, so read as unsigned it holds at most 255 seconds.
     */
    public static byte[] makeSwitchControlMomentary(String token, byte switchNo, byte ontimeSecond) {
        byte[] message = new byte[9];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 6;
        message[7] = switchNo;
        message[8] = ontimeSecond;
        return message;
    }

    /**
     * Packs all listed switches into one 32-bit number and writes it big-endian to bytes 7 to 10
     * after command byte 8. Switch n sets bit n-1, and an ON switch also sets bit n+15, so switch
     * numbers 1 to 16 fit. Example: switch 1 ON and switch 3 OFF give 0x00010005, written as 00 01
     * 00 05. An empty list sends all zeros. A switch listed twice can only add bits, never clear
     * an ON bit set earlier.
     */
    public static byte[] makeSwitchScenarioControl(String token, List<SwitchInfo> switchInfos) {
        byte[] message = new byte[11];

        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 8;
        // low 16 bits: which switches are affected, high 16 bits: their on/off state
        int number = 0;
        for (SwitchInfo switchInfo : switchInfos) {
            number |= (1 << (switchInfo.getSwitchNo() - 1));
            // The byte from the ternary is widened back to int before the shift, so the 0 or 1
            // lands at bit n+15 of number.
            number |= (((switchInfo.getSwitchStatus() == SwitchInfo.SwitchStatus.ON) ?
                    (byte) 0x01 : (byte) 0x00) << (switchInfo.getSwitchNo() + 15));
        }

        // The lowest byte goes last, at index 10, and the highest first, at index 7. Each mask
        // keeps one byte of number before the shift brings it down for the cast.
        message[10] = (byte) (number & 0x000000ff);
        message[9] = (byte) ((number & 0x0000ff00) >> 8);
        message[8] = (byte) ((number & 0x00ff0000) >> 16);
        message[7] = (byte) ((number & 0xff000000) >> 24);

        return message;
    }

    /**
     * Scheduled program for one switch output: command byte 2, output number, on or off, hour and
     * minute, a day mask at 11 and the UTF-8 program name from 12. The 42-byte frame leaves 30
     * bytes for the name. Shorter names are zero-padded, and a name longer than 30 encoded bytes
     * makes arraycopy throw. Multi-byte characters count with their full encoded length.
     */
    public static byte[] makeProgramSwitchControl(String token,
                                                  byte outputNo, boolean outputStatus,
                                                  byte hour, byte minute,
                                                  boolean saturday, boolean sunday, boolean monday,
                                                  boolean tuesday, boolean wednesday, boolean thursday,
                                                  boolean friday,
                                                  String programName) {

        byte[] message = new byte[42];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] = outputNo;
        message[8] = (outputStatus) ? (byte) 0x01 : (byte) 0x00;
        message[9] = hour;
        message[10] = minute;

        // Day bits run from Saturday 0x01 to Friday 0x40, leaving bit 7 clear. For example,
        // Saturday plus Monday gives 0x05, and all seven days give 0x7F. Every program builder
        // here uses the same mapping.
        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[11] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 12, programNameBytes.length);
        return message;
    }

    /**
     * Same scheme as the switch program, but mode, set temperature and difference temperature take
     * indexes 8 to 10. Hour and minute move to 11 and 12, the day mask to 13 and the name to 14.
     * With 44 bytes in total, the name field is again 30 bytes.
     */
    public static byte[] makeProgramThermostatControl(String token,
                                                      byte outputNo, byte outputMode,
                                                      byte settTemp, byte diffTemp,
                                                      byte hour, byte minute,
                                                      boolean saturday, boolean sunday, boolean monday,
                                                      boolean tuesday, boolean wednesday, boolean thursday,
                                                      boolean friday,
                                                      String programName) {
        byte[] message = new byte[44];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] = outputNo;
        message[8] = outputMode;
        message[9] = settTemp;
        message[10] = diffTemp;
        message[11] = hour;
        message[12] = minute;

        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[13] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 14, programNameBytes.length);
        return message;
    }

    /**
     * Produces exactly the frame that makeProgramThermostatControl produces for the same
     * arguments; only the method name differs.
     */
    public static byte[] makeProgramFanCoilControl(String token,
                                                   byte outputNo, byte outputMode,
                                                   byte settTemp, byte diffTemp,
                                                   byte hour, byte minute,
                                                   boolean saturday, boolean sunday, boolean monday,
                                                   boolean tuesday, boolean wednesday, boolean thursday,
                                                   boolean friday, String programName) {
        byte[] message = new byte[44];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] = outputNo;
        message[8] = outputMode;
        message[9] = settTemp;
        message[10] = diffTemp;
        message[11] = hour;
        message[12] = minute;

        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[13] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 14, programNameBytes.length);
        return message;
    }

    /**
     * Identical layout and length to the thermostat and fan coil program frames. It overloads the
     * direct-control makePowerPlantControl below, which Java selects when only output, mode and
     * temperatures are passed.
     */
    public static byte[] makePowerPlantControl(String token,
                                                   byte outputNo, byte outputMode,
                                                   byte settTemp, byte diffTemp,
                                                   byte hour, byte minute,
                                                   boolean saturday, boolean sunday, boolean monday,
                                                   boolean tuesday, boolean wednesday, boolean thursday,
                                                   boolean friday, String programName) {
        byte[] message = new byte[44];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] = outputNo;
        message[8] = outputMode;
        message[9] = settTemp;
        message[10] = diffTemp;
        message[11] = hour;
        message[12] = minute;

        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[13] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 14, programNameBytes.length);
        return message;
    }


    /**
     * Program frame for one dimmer output. Byte 7 is an output mask and bytes 8 to 13 hold one
     * value slot per output. Bytes 14 and 15 hold the two brightness values, followed by hour,
     * minute, the day mask at 18 and a 30-byte name field from 19 in the 49-byte frame. Example:
     * outputNo 3 with value 60 sets byte 7 to 0x04 and byte 10 to 60 and leaves the other slots
     * zero.
     */
    public static byte[] makeProgramDimmerControl(String token,
                                                  byte outputNo, int outputValue,
                                                  int brightness1, int brightness2,
                                                  byte hour, byte minute,
                                                  boolean saturday, boolean sunday, boolean monday,
                                                  boolean tuesday, boolean wednesday, boolean thursday,
                                                  boolean friday,
                                                  String programName) {
        byte[] message = new byte[49];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        // outputNo is expected to be 1 to 6, so that the mask bit matches the value slot at 7 +
        // outputNo within bytes 8 to 13.
        message[7] |= (1 << (outputNo - 1));                        //Set new Value
        message[13] = 0;                                            //disable all inputs
        message[12] = 0;
        message[11] = 0;
        message[10] = 0;
        message[9] = 0;
        message[8] = 0;
        message[7 + outputNo] = (byte) outputValue;
        message[14] = (byte) brightness1;
        message[15] = (byte) brightness2;
        message[16] = hour;
        message[17] = minute;

        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[18] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 19, programNameBytes.length);
        return message;
    }

    /**
     * RGB program frame in the 49-byte dimmer program layout. The mask selects channels 1 to 3
     * (0x07) for output 1, or channels 4 to 6 (0x38) for any other number. All six colour values
     * are written to 8 to 13 whichever output is chosen, so callers also pass the group that is
     * not selected.
     */
    public static byte[] makeProgramRgbControl(String token,
                                               byte outputNo, int o1_r1, int o2_g1, int o3_b1,
                                               int o4_r2, int o5_g2, int o6_b2,
                                               int brightness1, int brightness2,
                                               byte hour, byte minute,
                                               boolean saturday, boolean sunday, boolean monday,
                                               boolean tuesday, boolean wednesday, boolean thursday,
                                               boolean friday,
                                               String programName) {
        byte[] message = new byte[49];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] |= (outputNo == 1 ? 0x07 : 0x38);
        message[8] = (byte) o1_r1;
        message[9] = (byte) o2_g1;
        message[10] = (byte) o3_b1;
        message[11] = (byte) o4_r2;
        message[12] = (byte) o5_g2;
        message[13] = (byte) o6_b2;
        message[14] = (byte) brightness1;
        message[15] = (byte) brightness2;
        message[16] = hour;
        message[17] = minute;

        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[18] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 19, programNameBytes.length);
        return message;
    }

    /**
     * Variable-length program frame: a length byte at 7 and the raw command bytes from 8. Hour,
     * minute and the day mask follow at offsets shifted by that length, then the name. The size is
     * 41 plus the command length, which again leaves 30 bytes for the name. For example, a 5-byte
     * command gives 46 bytes, with hour at 13, minute at 14, the mask at 15 and the name from 16.
     * The length byte wraps for commands over 255 bytes.
     */
    public static byte[] makeProgramRemoteControl(String token,
                                                  byte[] commandValue,
                                                  byte hour, byte minute,
                                                  boolean saturday, boolean sunday,
                                                  boolean monday, boolean tuesday,
                                                  boolean wednesday, boolean thursday,
                                                  boolean friday,
                                                  String programName) {

        byte[] message = new byte[41 + commandValue.length];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] = (byte) commandValue.length;
        System.arraycopy(commandValue, 0, message, 8, commandValue.length);
        message[8 + commandValue.length] = hour;
        message[9 + commandValue.length] = minute;

        byte daysBitMask = 0;
        if (saturday)
            daysBitMask |= 0x01;
        if (sunday)
            daysBitMask |= 0x02;
        if (monday)
            daysBitMask |= 0x04;
        if (tuesday)
            daysBitMask |= 0x08;
        if (wednesday)
            daysBitMask |= 0x10;
        if (thursday)
            daysBitMask |= 0x20;
        if (friday)
            daysBitMask |= 0x40;

        message[10 + commandValue.length] = daysBitMask;

        byte[] programNameBytes = programName.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(programNameBytes, 0, message, 11 + commandValue.length, programNameBytes.length);
        return message;
    }

    /**
     * Maps the mode enum to fixed codes (Heater 0, Cooler 1, Off 2, On 3) regardless of the enum's
     * declaration order. A null mode throws in the switch, and any constant not listed leaves byte
     * 8 at 0. Both temperatures are cut to their low eight bits.
     */
    public static byte[] makeThermostatControl(String token, byte outputNo, ThermostatInfo.OutputMode outputMode,
                                               int settTemp, int diffTemp) {
        byte[] message = new byte[11];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        message[7] = outputNo;
        switch (outputMode) {
            case Heater:
                message[8] = 0;
                break;
            case Cooler:
                message[8] = 1;
                break;
            case Off:
                message[8] = 2;
                break;
            case On:
                message[8] = 3;
                break;
        }
        message[9] = (byte) settTemp;
        message[10] = (byte) diffTemp;
        return message;
    }
    /**
     * Fan coil direct control uses the thermostat's 11-byte layout but takes the mode as a
     * ready-made byte instead of mapping an enum.
     */
    public static byte[] makeFanCoilControl(String token, byte outputNo, byte outputMode,
                                               int settTemp, int diffTemp) {
        byte[] message = new byte[11];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        message[7] = outputNo;
        message[8] = outputMode;
        message[9] = (byte) settTemp;
        message[10] = (byte) diffTemp;
        return message;
    }

    /**
     * Gives the same frame as makeFanCoilControl for the same arguments.
     */
    public static byte[] makePowerPlantControl(String token, byte outputNo, byte outputMode,
                                            int settTemp, int diffTemp) {
        byte[] message = new byte[11];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        message[7] = outputNo;
        message[8] = outputMode;
        message[9] = (byte) settTemp;
        message[10] = (byte) diffTemp;
        return message;
    }

    /**
     * Direct dimmer command. Byte 7 is a mask in which bit outputNo-1 selects the output and bit 7
     * is set only when no response is wanted. Bytes 8 to 13 hold one value per output, and bytes
     * 14 to 17 are filled by the steps below. Example: outputNo 2, value 50 and sendResponse true
     * give byte 7 = 0x02, byte 9 = 50 and bytes 14 to 17 = 101, 101, 100, 101.
     */
    public static byte[] makeDimmerControl(String token, byte outputNo, int outputValue,
                                           boolean sendResponse) {
        byte[] message = new byte[18];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        message[7] |= (1 << (outputNo - 1));                        //Set new Value
        // The flag is inverted: sendResponse false sets 0x80, and true leaves the bit clear.
        message[7] |= (((sendResponse) ? 0x00 : 0x01) << 7);        //Send Response if needed
        message[17] = 0;                                            //disable all inputs
        message[16] = 0;
        message[15] = 0;
        message[14] = 0;
        message[13] = 0;
        message[12] = 0;
        message[11] = 0;
        message[10] = 0;
        message[9] = 0;
        message[8] = 0;
        message[7 + outputNo] = (byte) outputValue;                 //Put new value in command byte
        // Bytes 14 to 17 start at 101. Outputs 1 to 3 then use the pair 14 and 16, and outputs 4
        // to 6 use the pair 15 and 17, writing 101 to the first byte of the pair and 100 to the
        // second. For outputNo 5 the bytes are 101, 101, 101, 100.
        message[17] = 101;
        message[16] = 101;
        message[15] = 101;
        message[14] = 101;
        message[(outputNo < 4 ? 14 : 15)] = 101;
        message[(outputNo < 4 ? 14 : 15) + 2] = 100;
        return message;
    }

    /**
     * Direct RGB command. Byte 7 carries the channel mask (skipped for RGBW), bit 6 for music
     * mode, and bit 7 when no response is wanted. The colour triplet goes to 8 to 10 for output 1
     * and to 11 to 13 for any other output number. Speed and brightness go to 14 and 16 for output
     * 1, or to 15 and 17 otherwise, and the other pair stays at 101. Example: output 2 with speed
     * 20 and brightness 80 gives bytes 14 to 17 = 101, 20, 101, 80.
     */
    public static byte[] makeRgbControl(String token,
                                        byte outputNo, boolean isMusic,
                                        int r, int g, int b, int speed, int brightness,
                                        boolean sendResponse, boolean isRgbw) {
        byte[] message = new byte[18];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        // For RGBW no channel bits are set, so byte 7 holds only the music and response flags.
        if (!isRgbw)
            message[7] |= (outputNo == 1 ? 0x07 : 0x38);
        message[7] |= ((isMusic ? 0x01 : 0x00) << 6);
        message[7] |= ((sendResponse ? 0x00 : 0x01) << 7);
        message[17] = 0;                                            //disable all inputs
        message[16] = 0;
        message[15] = 0;
        message[14] = 0;
        message[13] = 0;
        message[12] = 0;
        message[11] = 0;
        message[10] = 0;
        message[9] = 0;
        message[8] = 0;
        int val = 11;
        if (outputNo == 1)
            val = 8;
        message[val] = (byte) r;                 //Put new value in command byte
        message[val + 1] = (byte) g;                 //Put new value in command byte
        message[val + 2] = (byte) b;                 //Put new value in command byte
        message[17] = 101;
        message[16] = 101;
        message[15] = 101;
        message[14] = 101;
        message[(outputNo == 1 ? 14 : 15)] = (byte) speed;
        message[(outputNo == 1 ? 14 : 15) + 2] = (byte) brightness;
        return message;
    }

    /**
     * Command byte 6 with the output number, an effect code and two full colour triplets. Each int
     * colour is cut to its low byte, so 255 is stored as 0xFF.
     */
    public static byte[] makeRgbEffectControl(String token,
                                              byte outputNo, byte lightEffect,
                                              int r1, int g1, int b1,
                                              int r2, int g2, int b2) {
        byte[] message = new byte[15];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 6;
        message[7] = outputNo;
        message[8] = lightEffect;
        message[9] = (byte) r1;
        message[10] = (byte) g1;
        message[11] = (byte) b1;
        message[12] = (byte) r2;
        message[13] = (byte) g2;
        message[14] = (byte) b2;
        return message;
    }


    /**
     * Direct remote command: command byte 1, a length byte at 7 and the raw command bytes from 8,
     * so a 4-byte command gives a 12-byte frame. An empty command yields just the 8-byte header,
     * and the length byte wraps for commands over 255 bytes.
     */
    public static byte[] makeRemoteControl(String token, byte[] commandValue) {
        byte[] message = new byte[8 + commandValue.length];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 1;
        message[7] = (byte) commandValue.length;
        System.arraycopy(commandValue, 0, message, 8, commandValue.length);
        return message;
    }

    /**
     * Eight-byte frame with command byte 6 and a single remote code at 7.
     */
    public static byte[] makeRemoteMisc(String token, byte remoteCode) {
        byte[] message = new byte[8];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 6;
        message[7] = remoteCode;
        return message;
    }

    /**
     * Copies a prebuilt command list after command byte 7, one byte per element. A null element
     * throws on unboxing, and an empty list gives a 7-byte frame.
     */
    public static byte[] makeDirectScenarioListCommand(String token, ArrayList<Byte> commandList) {
        byte[] message = new byte[7 + commandList.size()];

        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;

        for (int i = 0; i < commandList.size(); i++) {
            message[i + 7] = commandList.get(i);
        }
        return message;
    }

    /**
     * Built the same way as makeDirectScenarioListCommand, but with command byte 13.
     */
    public static byte[] makeAddBusScenarioProgram(String token, ArrayList<Byte> commandList) {
        byte[] message = new byte[7 + commandList.size()];

        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 13;

        for (int i = 0; i < commandList.size(); i++) {
            message[i + 7] = commandList.get(i);
        }
        return message;
    }

    /**
     * Switch scenario frame: command byte 7, the scenario code, the item count, then three bytes
     * per item (switch number, 1 or 0 for status, delay code). When onlyProgramCommands is set,
     * one trailing repeat-count byte follows. Example: two items with onlyProgramCommands true
     * give 9 + 6 + 1 = 16 bytes, with items at 9 and 12 and the repeat count at 15.
     */
    public static byte[] makeAddExternalScenarioProgram(String token,
                                                        int scenarioCode,
                                                        List<ScenarioItem> commandListModel,
                                                        boolean onlyProgramCommands,
                                                        int scenarioRepeatCount) {
        byte[] message = new byte[9 + (commandListModel.size() * 3) + (onlyProgramCommands ? 1 : 0)];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;
        message[7] = (byte) scenarioCode;
        // The loop bound is read back from this signed byte, so every item is written only while
        // the list holds at most 127 items.
        message[8] = (byte) commandListModel.size();
        int placer = 9;
        // buildDelayValues fills delays with the table that getDelayCodeByMillisecond uses to turn
        // each item's millisecond delay into a one-byte code. The first list it receives is not
        // kept.
        ArrayList<Integer> delays = new ArrayList<>();
        DelayPickerDialog.buildDelayValues(new ArrayList<>(), delays);
        for (int i = 0; i < message[8]; i++) {
            // Each item's command is decoded afresh with Gson into a ScenarioCommandSwitch. A
            // command that does not decode to one with switch info makes this step fail.
            ScenarioCommandSwitch commandSwitch = new Gson().fromJson(commandListModel.get(i).getCommand(), ScenarioCommandSwitch.class);
            message[placer] = (byte) commandSwitch.getSwitchInfo().getSwitchNo();
            message[placer + 1] = commandSwitch.getSwitchStatus() ? (byte) 1 : (byte) 0;
            message[placer + 2] = (byte) DelayPickerDialog.getDelayCodeByMillisecond(commandListModel.get(i).getDelay(), delays);
            placer += 3;
        }
        // Without the repeat-count byte, the final item's delay code is replaced by 0. With an
        // empty list, the write lands on the count byte, which is already 0.
        if (!onlyProgramCommands) {
            message[placer - 1] = (byte) 0;
        }
        // The extra byte reserved in the array size sits at placer, right after the last item.
        if (onlyProgramCommands) {
            message[placer] = (byte) scenarioRepeatCount;
        }
        return message;
    }

    /**
     * Remote scenario frame built in two passes. The first pass sizes the array by summing each IR
     * button value's length plus two (one length byte, one delay byte). The second writes, per
     * item, a length byte, the button bytes and a delay code. Example: buttons of 4 and 2 bytes
     * give size 10 and a 19-byte frame without repeat count. Item 1 sits at 9 (length 4, data 10
     * to 13, delay 14) and item 2 at 15 (length 2, data 16 to 17, delay 18).
     */
    public static byte[] makeAddExternalScenarioProgramRemote(String token,
                                                        int scenarioCode,
                                                        List<ScenarioItem> commandListModel,
                                                        boolean onlyProgramCommands,
                                                        int scenarioRepeatCount) {
        int size = 0;
        for (int i = 0; i < commandListModel.size(); i++) {
            size += new Gson().fromJson(commandListModel.get(i).getCommand(), IrButton.class)
                    .getButtonValue().length + 2;
        }
        byte[] message = new byte[9 + size + (onlyProgramCommands ? 1 : 0)];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;
        message[7] = (byte) scenarioCode;
        message[8] = (byte) commandListModel.size();
        int placer = 9;
        ArrayList<Integer> delays = new ArrayList<>();
        DelayPickerDialog.buildDelayValues(new ArrayList<>(), delays);
        for (int i = 0; i < message[8]; i++) {
            IrButton internalButton = new Gson().fromJson(commandListModel.get(i).getCommand(), IrButton.class);
            // The length is read back from this signed byte for the copy and for the placer step.
            // Each button value must therefore stay under 128 bytes for the offsets to match the
            // size computed above.
            message[placer] = (byte) internalButton.getButtonValue().length;
            System.arraycopy(internalButton.getButtonValue(), 0,
                    message, placer + 1, message[placer]);
            message[placer + message[placer] + 1] = (byte) DelayPickerDialog.getDelayCodeByMillisecond(commandListModel.get(i).getDelay(), delays);
            placer += message[placer] + 2;
        }
        if (!onlyProgramCommands) {
            message[placer - 1] = (byte) 0;
        }
        if (onlyProgramCommands) {
            message[placer] = (byte) scenarioRepeatCount;
        }
        return message;
    }

    /**
     * Nine-byte scenario frame that names a scenario code with an item count of zero and no item
     * blocks.
     */
    public static byte[] makeEventScenarioRemote(String token, int scenarioCode) {
        byte[] message = new byte[9];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;
        message[7] = (byte) scenarioCode;
        message[8] = 0;
        return message;
    }

    /**
     * Dimmer scenario frame with 12-byte blocks: a mask byte, six value slots at placer+1 to +6,
     * four bytes at +7 to +10 filled exactly like bytes 14 to 17 of makeDimmerControl, and the
     * delay code at +11. Unlike the direct command, the mask never carries the response bit.
     * Example: one item on output 4 with value 30 and no repeat count gives a 21-byte frame. It
     * holds 0x08 at 9, 30 at 13, 101, 101, 101, 100 at 16 to 19, and the delay byte at 20, which
     * is then zeroed.
     */
    public static byte[] makeAddExternalScenarioProgramDimmer(String token,
                                                              int scenarioCode,
                                                              List<ScenarioItem> commandListModel,
                                                              boolean onlyProgramCommands,
                                                              int scenarioRepeatCount) {
        byte[] message = new byte[9 + (commandListModel.size() * 12) + (onlyProgramCommands ? 1 : 0)];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;
        message[7] = (byte) scenarioCode;
        message[8] = (byte) commandListModel.size();
        int placer = 9;
        ArrayList<Integer> delays = new ArrayList<>();
        DelayPickerDialog.buildDelayValues(new ArrayList<>(), delays);
        for (int i = 0; i < message[8]; i++) {
            DimmerInfo dimmerCommand = new Gson().fromJson(commandListModel.get(i).getCommand(), DimmerInfo.class);

            message[placer] |= (1 << (dimmerCommand.getOutputNo() - 1));                          //Set new Value
            message[placer + dimmerCommand.getOutputNo()] = (byte) dimmerCommand.getOutputValue();
            message[placer + 7] = 101;
            message[placer + 8] = 101;
            message[placer + 9] = 101;
            message[placer + 10] = 101;
            message[placer + (dimmerCommand.getOutputNo() < 4 ? 7 : 8)] = 101;
            message[placer + (dimmerCommand.getOutputNo() < 4 ? 7 : 8) + 2] = 100;

            message[placer + 11] = (byte) DelayPickerDialog.getDelayCodeByMillisecond(commandListModel.get(i).getDelay(), delays);
            placer += 12;
        }
        if (!onlyProgramCommands) {
            message[placer - 1] = (byte) 0;
        }
        if (onlyProgramCommands) {
            message[placer] = (byte) scenarioRepeatCount;
        }
        return message;
    }

    /**
     * RGB scenario frame with the same 12-byte blocks: a 0x07 or 0x38 mask, then the colour
     * triplet at +1 to +3 for output 1 or at +4 to +6 otherwise. Bytes +7 to +10 default to 101,
     * with brightness1 at +7 and brightness2 at +9 for output 1, or at +8 and +10 otherwise. The
     * delay code sits at +11.
     */
    public static byte[] makeAddExternalScenarioProgramRGB(String token,
                                                              int scenarioCode,
                                                              List<ScenarioItem> commandListModel,
                                                              boolean onlyProgramCommands,
                                                              int scenarioRepeatCount) {
        byte[] message = new byte[9 + (commandListModel.size() * 12) + (onlyProgramCommands ? 1 : 0)];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;
        message[7] = (byte) scenarioCode;
        message[8] = (byte) commandListModel.size();
        int placer = 9;
        ArrayList<Integer> delays = new ArrayList<>();
        DelayPickerDialog.buildDelayValues(new ArrayList<>(), delays);
        for (int i = 0; i < message[8]; i++) {
            SelectRgbActivity.RgbOutputBean rgbCommand = new Gson().fromJson(commandListModel.get(i).getCommand(), SelectRgbActivity.RgbOutputBean.class);

            message[placer] |= (rgbCommand.getSelectedOutput() == 1 ? 0x07 : 0x38);                          //Set new Value
            if (rgbCommand.getSelectedOutput() == 1) {
                message[placer + 1] = (byte) rgbCommand.getO1_r1();
                message[placer + 2] = (byte) rgbCommand.getO2_g1();
                message[placer + 3] = (byte) rgbCommand.getO3_b1();
            } else {
                message[placer + 4] = (byte) rgbCommand.getO4_r2();
                message[placer + 5] = (byte) rgbCommand.getO5_g2();
                message[placer + 6] = (byte) rgbCommand.getO6_b2();
            }
            message[placer + 7] = 101;
            message[placer + 8] = 101;
            message[placer + 9] = 101;
            message[placer + 10] = 101;
            message[placer + (rgbCommand.getSelectedOutput() != 1 ? 8 : 7)] = (byte) rgbCommand.getBrightness1();
            message[placer + (rgbCommand.getSelectedOutput() != 1 ? 8 : 7) + 2] = (byte) rgbCommand.getBrightness2();

            message[placer + 11] = (byte) DelayPickerDialog.getDelayCodeByMillisecond(commandListModel.get(i).getDelay(), delays);
            placer += 12;
        }
        if (!onlyProgramCommands) {
            message[placer - 1] = (byte) 0;
        }
        if (onlyProgramCommands) {
            message[placer] = (byte) scenarioRepeatCount;
        }
        return message;
    }

    /**
     * Thermostat scenario frame with 5-byte blocks: output number, mode, set temperature,
     * difference temperature and delay code.
     */
    public static byte[] makeAddExternalScenarioProgramThermostat(String token,
                                                                  int scenarioCode,
                                                                  List<ScenarioItem> commandListModel,
                                                                  boolean onlyProgramCommands,
                                                                  int scenarioRepeatCount) {
        byte[] message = new byte[9 + (commandListModel.size() * 5) + (onlyProgramCommands ? 1 : 0)];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 7;
        message[7] = (byte) scenarioCode;
        message[8] = (byte) commandListModel.size();
        int placer = 9;
        ArrayList<Integer> delays = new ArrayList<>();
        DelayPickerDialog.buildDelayValues(new ArrayList<>(), delays);
        for (int i = 0; i < message[8]; i++) {
            ThermostatInfo thermostatCommand = new Gson().fromJson(commandListModel.get(i).getCommand(), ThermostatInfo.class);
            message[placer] = (byte) thermostatCommand.getOutputNo();
            // The mode byte is the enum's ordinal, so it follows the declaration order of
            // OutputMode rather than the fixed Heater 0 to On 3 mapping in makeThermostatControl.
            // Reordering the enum changes what this sends.
            message[placer + 1] = (byte) thermostatCommand.getOutputMode().ordinal();
            message[placer + 2] = (byte) thermostatCommand.getSettTemp();
            message[placer + 3] = (byte) thermostatCommand.getDiffTemp();
            message[placer + 4] = (byte) DelayPickerDialog.getDelayCodeByMillisecond(commandListModel.get(i).getDelay(), delays);
            placer += 5;
        }
        if (!onlyProgramCommands) {
            message[placer - 1] = (byte) 0;
        }
        if (onlyProgramCommands) {
            message[placer] = (byte) scenarioRepeatCount;
        }
        return message;
    }


    /**
     * Eight-byte frame that uses command byte 2, like the program builders, and carries only the
     * program code at 7.
     */
    public static byte[] makeRemoveProgram(String token,
                                           int programCode) {
        byte[] message = new byte[8];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 2;
        message[7] = (byte) programCode;
        return message;

    }

    /**
     * Command byte 4 with 1 to lock or 0 to unlock.
     */
    public static byte[] makeLock(String token, boolean isLocked) {
        byte[] message = new byte[8];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 4;
        message[7] = (isLocked) ? (byte) 0x01 : (byte) 0x00;
        return message;
    }

    /**
     * Update frame: command byte 5, the version cut to one byte, the server name wrapped in colons
     * as :server:, then the port as two big-endian bytes. Example: server h with port 8080
     * (0x1F90) gives a 13-byte frame with :h: at 8 to 10, 0x1F at 11 and 0x90 at 12. Ports above
     * 65535 lose their upper bits.
     */
    public static byte[] makeDeviceUpdate(String token,
                                          int version,
                                          String server,
                                          int portNumber) {
        // The server string is encoded with the platform default charset, unlike the explicit
        // UTF-8 used for program names and network credentials.
        byte[] nameBuff = (":" + server + ":").getBytes();
        byte[] message = new byte[10 + nameBuff.length];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 5;
        message[7] = (byte) version;
        System.arraycopy(nameBuff, 0, message, 8, nameBuff.length);
        message[9 + nameBuff.length] = (byte) (portNumber & 0x000000ff);
        message[8 + nameBuff.length] = (byte) ((portNumber >> 8) & 0x000000ff);
        return message;
    }

    /**
     * Command byte 10 with an input number and its configuration byte.
     */
    public static byte[] makeDeviceInputSetting(String token, byte inputNumber, byte inputConfiguration) {
        byte[] message = new byte[9];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 10;
        message[7] = inputNumber;
        message[8] = inputConfiguration;
        return message;
    }

    /**
     * Seven-byte frame holding just the token and command byte 11, with no payload.
     */
    public static byte[] makeGetDeviceInputStatus(String token) {
        byte[] message = new byte[7];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 11;
        return message;
    }

    /**
     * Network credentials frame: command byte 12, the UTF-8 SSID, a 0x7E byte, the UTF-8
     * passphrase and a closing 0x7E. Example: SSID ab with passphrase xyz gives 7 + 2 + 3 + 2 = 14
     * bytes, with 0x7E at 9 and 13. An empty SSID puts the first 0x7E right at index 7.
     */
    public static byte[] makeNetworkConnect(String token, String SSID, String passphrase) {
        byte[] ssidBytes = SSID.getBytes(StandardCharsets.UTF_8);
        byte[] passphraseBytes = passphrase.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[7 + ssidBytes.length + passphraseBytes.length + 2];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 12;
        System.arraycopy(ssidBytes, 0,
                message, 7, ssidBytes.length);
        message[7 + ssidBytes.length] = (byte) 0x7e;
        System.arraycopy(passphraseBytes, 0,
                message, 7 + ssidBytes.length + 1, passphraseBytes.length);
        message[7 + ssidBytes.length + 1 + passphraseBytes.length] = (byte) 0x7e;
        return message;
    }

    /**
     * Uses command byte 12 like makeNetworkConnect, but carries a single zero byte at 7 instead of
     * credentials, giving an 8-byte frame.
     */
    public static byte[] makeUpdateLocalIpRequest(String token) {
        byte[] message = new byte[8];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 12;
        message[7] = 0;
        return message;
    }

    /**
     * Command byte 9 followed by six single-byte fields. Each int is cut to its low eight bits, so
     * a GMT offset of -3 is sent as 0xFD and values above 255 wrap.
     */
    public static byte[] makeSetupTime(String token, int GMTOffset, int DSTOffset, int dayLight, int hour, int minute, int second) {
        byte[] message = new byte[13];
        System.arraycopy(token.getBytes(), 0, message, 0, 6);
        message[6] = 9;
        message[7] = (byte) GMTOffset;
        message[8] = (byte) DSTOffset;
        message[9] = (byte) dayLight;
        message[10] = (byte) hour;
        message[11] = (byte) minute;
        message[12] = (byte) second;
        return message;
    }
}
