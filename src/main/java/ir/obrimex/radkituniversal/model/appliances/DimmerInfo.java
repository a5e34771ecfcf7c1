/*
 * Holds one dimmer output: its number, name, numeric value, ON/OFF/PENDING/UNKNOWN status and the
 * serial of the device it belongs to.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class DimmerInfo {
    private int outputNo;
    private String outputName;
    private int outputValue;
    private OutputStatus outputStatus;
    private String deviceSerial;

    public DimmerInfo(int outputNo, String outputName, String deviceSerial) {
        // Starts the value at 0, so Dimmer.resetAllOutputValues returns an output to the same
        // value it was created with.
        this(outputNo, outputName, 0, deviceSerial);
    }

    public DimmerInfo(int outputNo, String outputName, int outputValue, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.outputValue = outputValue;
        // Status is not a constructor argument; every new output starts UNKNOWN until
        // setOutputStatus is called.
        this.outputStatus = OutputStatus.UNKNOWN;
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

    public int getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(int outputValue) {
        this.outputValue = outputValue;
    }

    /**
     * Plain enum with no numeric codes, so only the constant names tell the states apart.
     */
    public enum OutputStatus {
        OFF,
        ON,
        PENDING,
        UNKNOWN
    }
}
