package ir.obrimex.radkituniversal.model.appliances;

/**
 * One IR button of a remote. The learned code stays null until setButtonValue is called; the
 * icon is a drawable name or null for the default. Gson writes it as a scenario or program
 * command, so its fields (notably "deviceSerial") are read back by name.
 */
public class IrButton {
    private String buttonId;
    private String buttonName;
    private String buttonIcon;
    private String deviceSerial;
    private byte[] buttonValue;

    public IrButton(String buttonId, String buttonName, String deviceSerial) {
        this.buttonId = buttonId;
        this.buttonName = buttonName;
        this.deviceSerial = deviceSerial;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getButtonIcon() {
        return buttonIcon;
    }

    public void setButtonIcon(String buttonIcon) {
        this.buttonIcon = buttonIcon;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public byte[] getButtonValue() {
        return buttonValue;
    }

    public void setButtonValue(byte[] buttonValue) {
        this.buttonValue = buttonValue;
    }
}
