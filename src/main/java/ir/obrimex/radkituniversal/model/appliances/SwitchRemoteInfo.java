/*
 * Models one remote-controlled switch and, during construction, builds the IrPair entries its type
 * calls for. The constructor stores the serial before it calls createIrButtons, so each pair is
 * made with the serial already set and with a reference back to this switch. Status starts at
 * UNKNOWN.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single switch remote switch information.
 */
public class SwitchRemoteInfo {
    private int switchNo;
    private String switchName;
    private String deviceSerial;
    private SwitchStatus switchStatus;
    private SwitchRemoteType switchType;
    private List<IrPair> irPairs;

    public SwitchRemoteInfo(int switchNo, String switchName, SwitchRemoteType switchType, String deviceSerial) {
        this.switchNo = switchNo;
        this.switchName = switchName;
        this.deviceSerial = deviceSerial;
        this.switchStatus = SwitchRemoteInfo.SwitchStatus.UNKNOWN;
        this.switchType = switchType;
        this.createIrButtons(switchType);
    }

    /**
     * Puts a new list into irPairs on each call and fills it by type. General and TC2_1 get one
     * pair, TC2_2 gets two and TC2_3 gets three, numbered from "1"; for example, TC2_3 yields
     * pairs "1", "2" and "3", all labelled TC2-3. The default branch leaves the list empty, and a
     * null switchType makes the switch statement throw NullPointerException.
     */
    private void createIrButtons(SwitchRemoteType switchType) {
        this.irPairs = new ArrayList();
        switch(switchType) {
            case General:
                this.irPairs.add(new IrPair("1", "عمومی", this.getDeviceSerial(), this));
                break;
            case TC2_1:
                this.irPairs.add(new IrPair("1", "TC2-1", this.getDeviceSerial(), this));
                break;
            case TC2_2:
                this.irPairs.add(new IrPair("1", "TC2-2", this.getDeviceSerial(), this));
                this.irPairs.add(new IrPair("2", "TC2-2", this.getDeviceSerial(), this));
                break;
            case TC2_3:
                this.irPairs.add(new IrPair("1", "TC2-3", this.getDeviceSerial(), this));
                this.irPairs.add(new IrPair("2", "TC2-3", this.getDeviceSerial(), this));
                this.irPairs.add(new IrPair("3", "TC2-3", this.getDeviceSerial(), this));
                break;
            default:
                break;
        }
    }

    public int getSwitchNo() {
        return switchNo;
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

    public List<IrPair> getIrPairs() {
        return this.irPairs;
    }

    public SwitchRemoteInfo.SwitchRemoteType getSwitchType() {
        return this.switchType;
    }

    /**
     * Changing the type later does not rebuild irPairs, so the list keeps the number of pairs
     * chosen at construction.
     */
    public void setSwitchType(SwitchRemoteInfo.SwitchRemoteType switchType) {
        this.switchType = switchType;
    }

    public enum SwitchRemoteType {
        General, TC2_1, TC2_2, TC2_3
    }

    public enum SwitchStatus {
        OFF, ON, PENDING, UNKNOWN
    }
}
