/*
 * Holds one power plant output's readings and settings as a mutable bean. It keeps the output
 * number, name and owning device serial, a status and a mode from two nested enums, set and
 * differential temperatures, inside, outside and three return temperatures, and three pump status
 * bytes. The three-argument constructor hands placeholder values to the full one. A new instance
 * therefore reads UNKNOWN for status and mode, -2147483648.0 for the set, differential and return
 * temperatures, and -128 for each pump status. Each enum turns an integer into a constant through
 * fromInteger and falls back to UNKNOWN.
 */
package ir.obrimex.radkituniversal.model.appliances;

/**
 * This class represents a single power plant information.
 */
public class PowerPlantInfo {
    private int outputNo;
    private String outputName;
    private String deviceSerial;
    private Status status;
    private PlantMode mode;
    private float settTemp;
    private float diffTemp;
    /**
     * Neither constructor assigns insideTemperature or outsideTemperature, so both stay at the
     * float default 0 until their setters run.
     */
    private float insideTemperature;
    private float outsideTemperature;
    private float returnTemperature1;
    private float returnTemperature2;
    private float returnTemperature3;
    /**
     * Pump states are raw bytes with no enum behind them; the short constructor fills each with
     * Byte.MIN_VALUE, which is -128.
     */
    private byte pumpStatus1;
    private byte pumpStatus2;
    private byte pumpStatus3;

    public PowerPlantInfo(int outputNo, String outputName, String deviceSerial) {
        // Integer.MIN_VALUE is widened to float here and gives exactly -2147483648.0f, since it is
        // a power of two; code that tests for the placeholder must compare against that float
        // value.
        this(outputNo, outputName, PowerPlantInfo.Status.UNKNOWN, PowerPlantInfo.PlantMode.UNKNOWN, Integer.MIN_VALUE, Integer.MIN_VALUE, deviceSerial, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE);
    }

    /**
     * Copies every argument into its field without checks, so a null name, serial, status or mode
     * is stored as given. deviceSerial is the seventh parameter, after the two temperatures, which
     * does not match the field order.
     */
    public PowerPlantInfo(int outputNo, String outputName, PowerPlantInfo.Status status, PowerPlantInfo.PlantMode mode, float settTemp, float diffTemp, String deviceSerial, float returnTemperature1, float returnTemperature2, float returnTemperature3, byte pumpStatus1, byte pumpStatus2, byte pumpStatus3) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.deviceSerial = deviceSerial;

        this.status = status;
        this.mode = mode;

        this.settTemp = settTemp;
        this.diffTemp = diffTemp;

        this.returnTemperature1 = returnTemperature1;
        this.returnTemperature2 = returnTemperature2;
        this.returnTemperature3 = returnTemperature3;

        this.pumpStatus1 = pumpStatus1;
        this.pumpStatus2 = pumpStatus2;
        this.pumpStatus3 = pumpStatus3;
    }

    /**
     * Power plant inside temperature
     */
    public float getInsideTemperature() {
        return insideTemperature;
    }

    public void setInsideTemperature(float insideTemperature) {
        this.insideTemperature = insideTemperature;
    }


    /**
     * Power plant outside temperature
     */
    public float getOutsideTemperature() {
        return outsideTemperature;
    }

    public void setOutsideTemperature(float outsideTemperature) {
        this.outsideTemperature = outsideTemperature;
    }


    /**
     * Returns power plant's output number
     */
    public int getOutputNo() {
        return outputNo;
    }

    public void setOutputNo(int outputNo) {
        this.outputNo = outputNo;
    }

    /**
     * Power plant's output name(s).
     */
    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    /**
     * Device's serial number that this power plant belongs to.
     */
    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }


    /**
     * Set temperature
     */

    public float getSettTemp() {
        return settTemp;
    }

    public void setSettTemp(float settTemp) {
        this.settTemp = settTemp;
    }

    /**
     * Differential temperature
     */

    public float getDiffTemp() {
        return diffTemp;
    }

    public void setDiffTemp(float diffTemp) {
        this.diffTemp = diffTemp;
    }

    /**
     * Return temperatures
     */

    public float getReturnTemperature1() {
        return returnTemperature1;
    }

    public void setReturnTemperature1(float returnTemperature1) {
        this.returnTemperature1 = returnTemperature1;
    }

    public float getReturnTemperature2() {
        return returnTemperature2;
    }

    public void setReturnTemperature2(float returnTemperature2) {
        this.returnTemperature2 = returnTemperature2;
    }

    public float getReturnTemperature3() {
        return returnTemperature3;
    }

    public void setReturnTemperature3(float returnTemperature3) {
        this.returnTemperature3 = returnTemperature3;
    }

    /**
     * Pump statuses
     */

    public byte getPumpStatus1() {
        return pumpStatus1;
    }

    public void setPumpStatus1(byte pumpStatus1) {
        this.pumpStatus1 = pumpStatus1;
    }

    public byte getPumpStatus2() {
        return pumpStatus2;
    }

    public void setPumpStatus2(byte pumpStatus2) {
        this.pumpStatus2 = pumpStatus2;
    }

    public byte getPumpStatus3() {
        return pumpStatus3;
    }

    public void setPumpStatus3(byte pumpStatus3) {
        this.pumpStatus3 = pumpStatus3;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public PlantMode getMode() {
        return mode;
    }

    public void setMode(PlantMode mode) {
        this.mode = mode;
    }

    /**
     * Power plant status
     */
    public enum Status {
        /**
         * Status numbers are not contiguous: OFF and ON carry 6 and 7, while PENDING and UNKNOWN
         * carry negative values.
         */
        OFF(6),
        ON(7),
        PENDING(-2),
        UNKNOWN(-1);

        private final int value;

        private Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose number equals
         * the argument. For example, fromInteger(7) gives ON, while 0 or 5 match nothing and fall
         * through to UNKNOWN; -1 also yields UNKNOWN, by a direct match.
         */
        public static PowerPlantInfo.Status fromInteger(int value) {
            PowerPlantInfo.Status[] statuses = values();
            int count = statuses.length;

            for (int i = 0; i < count; ++i) {
                PowerPlantInfo.Status status = statuses[i];
                if (status.getValue() == value) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Power Plant mode
     */
    public enum PlantMode {
        /**
         * PlantMode uses 0 and 1 and shares no number with Status, so passing a Status number such
         * as 6 here returns UNKNOWN.
         */
        OFF(0),
        AUTO(1),
        UNKNOWN(-1);

        private final int value;

        private PlantMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Uses the same lookup as Status.fromInteger: fromInteger(1) returns AUTO, and
         * fromInteger(2) finds no match and returns UNKNOWN.
         */
        public static PowerPlantInfo.PlantMode fromInteger(int value) {
            PowerPlantInfo.PlantMode[] modes = values();
            int count = modes.length;

            for (int i = 0; i < count; ++i) {
                PowerPlantInfo.PlantMode mode = modes[i];
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }
}
