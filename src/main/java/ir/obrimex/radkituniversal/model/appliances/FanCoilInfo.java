/*
 * Holds the state of one fan coil output: inside and outside temperatures, a Status, set and
 * differential temperatures, a HumidityInfo for the same output, and a packed mode byte. Fan
 * speed, fan mode and fan status are not separate fields. Their getters mask and shift bits out of
 * mode, and their setters clear those bits and OR the enum value back in, so any change through
 * them rewrites mode. Each enum maps integer codes to constants and falls back to UNKNOWN for
 * codes it does not list.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class FanCoilInfo {
    private float insideTemperature;
    private float outsideTemperature;

    private int outputNo;
    private String outputName;
    private String deviceSerial;

    private Status status;
    private byte mode;
    private float settTemp;
    private float diffTemp;

    private HumidityInfo humidityInfo;

    public FanCoilInfo(int outputNo, String outputName, String deviceSerial) {
        // The default mode 0x80 has bits 0-4 clear, so it reads as fan speed LOW, fan mode HEATER
        // and fan status OFF; the two temperatures start at Integer.MIN_VALUE widened to float.
        this(outputNo, outputName, Status.UNKNOWN, (byte) 0x80, Integer.MIN_VALUE, Integer.MIN_VALUE, deviceSerial);
    }

    public FanCoilInfo(int outputNo, String outputName, Status status, byte mode, float settTemp, float diffTemp, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.deviceSerial = deviceSerial;

        this.status = status;
        this.mode = mode;
        this.settTemp = settTemp;
        this.diffTemp = diffTemp;
        // Built from this output's own number, name and serial rather than passed in;
        // setHumidityInfo can replace it later.
        this.humidityInfo = new HumidityInfo(outputNo, outputName, deviceSerial);
    }

    public HumidityInfo getHumidityInfo() {
        return humidityInfo;
    }

    public void setHumidityInfo(HumidityInfo humidityInfo) {
        this.humidityInfo = humidityInfo;
    }

    public float getInsideTemperature() {
        return insideTemperature;
    }

    public void setInsideTemperature(float insideTemperature) {
        this.insideTemperature = insideTemperature;
    }

    public float getOutsideTemperature() {
        return outsideTemperature;
    }

    public void setOutsideTemperature(float outsideTemperature) {
        this.outsideTemperature = outsideTemperature;
    }

    public int getOutputNo() {
        return outputNo;
    }

    public void setOutputNo(int outputNo) {
        this.outputNo = outputNo;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public float getSettTemp() {
        return settTemp;
    }

    public void setSettTemp(float settTemp) {
        this.settTemp = settTemp;
    }

    public float getDiffTemp() {
        return diffTemp;
    }

    public void setDiffTemp(float diffTemp) {
        this.diffTemp = diffTemp;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public FanSpeed getFanSpeed() {
        // Bits 0-1 give 0 to 3, and each of these maps to a speed, so UNKNOWN is never returned;
        // for example, mode 0x82 gives 2, which is FAST.
        return FanSpeed.fromInteger((mode & 0x03));
    }

    public void setFanSpeed(FanSpeed fanSpeed) {
        // Because & binds tighter than |, bits 0-1 are cleared before the value is ORed in: mode
        // 0x80 with FAST gives 0x82. Passing UNKNOWN ORs in -1, which sets every bit and gives
        // 0xFF.
        mode = (byte) (mode & 0xFC | fanSpeed.getValue()); // Set bits 0-1
    }

    public FanMode getFanMode() {
        // Mask 0x0C keeps bits 2-3 and the shift moves them down: mode 0x86 gives 1, which is
        // COOLER.
        return FanMode.fromInteger((mode & 0x0C) >> 2);
    }

    public void setFanMode(FanMode fanMode) {
        // Clears bits 2-3 with 0xF3, then ORs in the value shifted left by 2; HEATER (0) therefore
        // just clears them.
        mode = (byte) (mode & 0xF3 | (fanMode.getValue() << 2)); // Set bits 2-3
    }

    public FanStatus getFanStatus() {
        // Only bit 4 is read, so the result is OFF or ON and never UNKNOWN.
        return FanStatus.fromInteger((mode & 0x10) >> 4);
    }

    public void setFanStatus(FanStatus fanStatus) {
        mode = (byte) (mode & 0xEF | (fanStatus.getValue() << 4)); // Set bit 4
    }

    public enum Status {
        OFF(2),
        SLOW(3),
        MEDIUM(4),
        FAST(5),
        PENDING(-2),
        UNKNOWN(-1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches on the numeric code, not the ordinal; codes without a constant, such as 0 or 1,
         * come back as UNKNOWN.
         */
        public static Status fromInteger(int value) {
            for (Status status : Status.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    public enum FanSpeed {
        LOW(0),
        MEDIUM(1),
        FAST(2),
        AUTO(3),
        UNKNOWN(-1);

        private final int value;

        FanSpeed(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FanSpeed fromInteger(int value) {
            for (FanSpeed speed : FanSpeed.values()) {
                if (speed.getValue() == value) {
                    return speed;
                }
            }
            return UNKNOWN;
        }
    }

    public enum FanMode {
        HEATER(0),
        COOLER(1),
        FAN(2),
        AUTO(3),
        UNKNOWN(-1);

        private final int value;

        FanMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FanMode fromInteger(int value) {
            for (FanMode mode : FanMode.values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    public enum FanStatus {
        OFF(0),
        ON(1),
        UNKNOWN(-1);

        private final int value;

        FanStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FanStatus fromInteger(int value) {
            for (FanStatus fanStatus : FanStatus.values()) {
                if (fanStatus.getValue() == value) {
                    return fanStatus;
                }
            }
            return UNKNOWN;
        }
    }
}
