/*
 * Holds one humidity output: its number, name and serial, a mode, a status, and current, set and
 * differential humidity values. The mode carries numeric codes that fromInteger maps back to
 * constants, while the status is a plain enum with no codes.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class HumidityInfo {
    private int outputNo;
    private String outputName;
    private OutputMode outputMode;
    private OutputStatus outputStatus;
    /**
     * This is a float while the set and differential values are ints, so readings can keep
     * fractions but targets are whole numbers.
     */
    private float currentHumidity;
    private int settHumidity;
    private int diffHumidity;

    private String deviceSerial;

    public HumidityInfo(int outputNo, String outputName, String deviceSerial) {
        // Defaults are mode OFF, current humidity Float.MIN_VALUE (the smallest positive float,
        // near 1.4E-45, not a negative value), and set and differential humidity
        // Integer.MIN_VALUE.
        this(outputNo, outputName, OutputMode.OFF, Float.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, deviceSerial);
    }

    public HumidityInfo(int outputNo, String outputName, OutputMode outputMode, float currentHumidity, int settHumidity, int diffHumidity, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.outputMode = outputMode;
        // Status is not a parameter; each new instance starts UNKNOWN whatever mode is passed in.
        this.outputStatus = OutputStatus.UNKNOWN;
        this.currentHumidity = currentHumidity;
        this.settHumidity = settHumidity;
        this.diffHumidity = diffHumidity;

        this.deviceSerial = deviceSerial;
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

    public OutputStatus getOutputStatus() {
        return outputStatus;
    }

    public void setOutputStatus(OutputStatus outputStatus) {
        this.outputStatus = outputStatus;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    public float getCurrentHumidity() {
        return currentHumidity;
    }

    public void setCurrentHumidity(float value) {
        this.currentHumidity = value;
    }

    public int getSettHumidity() {
        return settHumidity;
    }

    public void setSettHumidity(int value) {
        this.settHumidity = value;
    }


    public int getDiffHumidity() {
        return diffHumidity;
    }

    public void setDiffHumidity(int value) {
        this.diffHumidity = value;
    }

    public enum OutputMode {
        HUMID(0),
        DRY(1),
        OFF(2),
        ON(3),
        UNKNOWN(-1);

        private final int value;

        OutputMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up by code rather than ordinal, and any code other than 0 to 3 returns UNKNOWN: 7
         * and -1 both give UNKNOWN, while 2 gives OFF.
         */
        public static OutputMode fromInteger(int value) {
            for (OutputMode mode : OutputMode.values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Unlike OutputMode it has no codes; it shares its constant names with DimmerInfo.OutputStatus
     * but is a separate type.
     */
    public enum OutputStatus {
        OFF,
        ON,
        PENDING,
        UNKNOWN
    }
}
