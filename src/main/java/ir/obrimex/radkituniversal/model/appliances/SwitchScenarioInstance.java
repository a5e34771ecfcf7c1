/*
 * A named scenario entry that groups several SwitchInfo switches of one device under its own icon
 * and status; the status uses SwitchInfo's status enum. The switch list is created when the field
 * is initialized, while switchIcon and switchStatus stay null until they are set.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class SwitchScenarioInstance {
    private String switchName;
    private String switchIcon;
    private String deviceSerial;
    private SwitchInfo.SwitchStatus switchStatus;
    /**
     * Switches are kept in the order they were added, and duplicates are not filtered out, since
     * ArrayList.add accepts them.
     */
    private List<SwitchInfo> switches = new ArrayList();

    public SwitchScenarioInstance(String switchName, String deviceSerial) {
        this.switchName = switchName;
        this.deviceSerial = deviceSerial;
    }

    public String getSwitchName() {
        return this.switchName;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public String getSwitchIcon() {
        return this.switchIcon;
    }

    public void setSwitchIcon(String switchIcon) {
        this.switchIcon = switchIcon;
    }

    public SwitchInfo.SwitchStatus getSwitchStatus() {
        return this.switchStatus;
    }

    public void setSwitchStatus(SwitchInfo.SwitchStatus switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public List<SwitchInfo> getAllSwitches() {
        return this.switches;
    }

    public boolean addSwitch(SwitchInfo aSwitch) {
        return this.switches.add(aSwitch);
    }

    /**
     * Removing by index shifts every later switch down one place, so any index saved earlier can
     * then point at a different switch.
     */
    public SwitchInfo removeSwitch(int aIndex) {
        return this.switches.remove(aIndex);
    }

    public SwitchInfo getSwitch(int aIndex) {
        return this.switches.get(aIndex);
    }
}
