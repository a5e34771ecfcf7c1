/*
 * Holds one thermostat output: its number, name and owning device serial, a mode, a status, a
 * float current temperature, and int set and differential temperatures. The short constructor
 * passes Off mode and Float.MIN_VALUE and Integer.MIN_VALUE placeholders to the full one. Status
 * always starts as UNKNOWN, because neither constructor takes a status.
 * Thermostat.resetAllOutputValues writes back these same starting values.
 */
package ir.obrimex.radkituniversal.model.appliances;

/**
 * This class represents a single thermostat information.
 */
public class ThermostatInfo {
    private int outputNo;
    private String outputName;
    private ThermostatInfo.OutputMode outputMode;
    private ThermostatInfo.OutputStatus outputStatus;
    /**
     * currentTemp is a float, while the set and differential temperatures below are whole numbers.
     */
    private float currentTemp;
    private int settTemp;
    private int diffTemp;
    private String deviceSerial;

    public ThermostatInfo(int outputNo, String outputName, String deviceSerial) {
        this(outputNo, outputName, ThermostatInfo.OutputMode.Off, Float.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, deviceSerial);
    }

    /**
     * Stores every argument without checks, so a null mode or serial is kept as given;
     * outputStatus is not a parameter and is always set to UNKNOWN.
     */
    public ThermostatInfo(int outputNo, String outputName, ThermostatInfo.OutputMode outputMode, float currentTemp, int settTemp, int diffTemp, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.outputMode = outputMode;
        this.outputStatus = OutputStatus.UNKNOWN;
        this.currentTemp = currentTemp;
        this.settTemp = settTemp;
        this.diffTemp = diffTemp;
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

    public void setOutputStatus(ThermostatInfo.OutputStatus outputStatus) {
        this.outputStatus = outputStatus;
    }

    public ThermostatInfo.OutputMode getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(ThermostatInfo.OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    public float getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(float currentTemp) {
        this.currentTemp = currentTemp;
    }

    public int getSettTemp() {
        return settTemp;
    }

    public void setSettTemp(int settTemp) {
        this.settTemp = settTemp;
    }

    public int getDiffTemp() {
        return diffTemp;
    }

    public void setDiffTemp(int diffTemp) {
        this.diffTemp = diffTemp;
    }

    /**
     * OutputMode and OutputStatus are separate fields, and nothing in this class updates one when
     * the other changes.
     */
    public enum OutputMode {
        Heater, Cooler, Off, On
    }

    public enum OutputStatus {
        OFF, ON, PENDING, UNKNOWN
    }
}
