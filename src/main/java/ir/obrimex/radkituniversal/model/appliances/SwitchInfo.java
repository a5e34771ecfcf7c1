/*
 * Describes one switch output of a device: its number, display name and icon, owning device
 * serial, status, on/off or momentary mode, and a pressed flag. The constructor fixes the starting
 * state, so a new switch reads UNKNOWN, not pressed, and ONOFF. SwitchScenarioInstance reuses the
 * nested status enum for its own status.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class SwitchInfo {
    /**
     * switchIcon has no constructor argument and stays null until setSwitchIcon is called.
     */
    private String switchIcon;
    private int switchNo;
    private String switchName;
    private String deviceSerial;
    private SwitchInfo.SwitchStatus switchStatus;
    private SwitchInfo.SwitchMode switchMode;
    /**
     * isPressed is kept apart from switchStatus, and nothing in this class links the two.
     */
    private boolean isPressed;

    public SwitchInfo(int switchNo, String switchName, String deviceSerial) {
        this.switchNo = switchNo;
        this.switchName = switchName;
        this.deviceSerial = deviceSerial;
        this.switchStatus = SwitchStatus.UNKNOWN;
        this.isPressed = false;
        this.switchMode = SwitchInfo.SwitchMode.ONOFF;
    }

    public int getSwitchNo() {
        return switchNo;
    }

    public String getSwitchIcon() {
        return switchIcon;
    }

    public void setSwitchIcon(String switchIcon) {
        this.switchIcon = switchIcon;
    }

    public void setSwitchNo(int switchNo) {
        this.switchNo = switchNo;
    }

    public String getSwitchName() {
        return switchName;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public SwitchStatus getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(SwitchStatus switchStatus) {
        this.switchStatus = switchStatus;
    }

    public SwitchInfo.SwitchMode getSwitchMode() {
        return this.switchMode;
    }

    public void setSwitchMode(SwitchInfo.SwitchMode switchMode) {
        this.switchMode = switchMode;
    }

    public boolean isPressed() {
        return this.isPressed;
    }

    public void setPressed(boolean isPressed) {
        this.isPressed = isPressed;
    }

    /**
     * A plain enum with no numeric codes, unlike PowerPlantInfo.Status, so the ordinal is the only
     * number attached to each constant.
     */
    public enum SwitchStatus {
        OFF, ON, PENDING, UNKNOWN
    }

    public enum SwitchMode {
        ONOFF, MOMENTARY
    }

}
