/*
 * One named IR pair with separate on and off byte codes, a device serial and a back-reference to
 * the SwitchRemoteInfo that owns it.
 */
package ir.obrimex.radkituniversal.model.appliances;

import com.google.gson.annotations.Expose;

import java.lang.ref.WeakReference;

public class IrPair {
    private String pairId;
    private String pairName;
    private byte[] onValue;
    private byte[] offValue;
    private String deviceSerial;
    /**
     * Transient and excluded from Gson in both directions, so it is neither written to nor read
     * from JSON, and a loaded pair needs setParent to restore it.
     */
    @Expose(serialize = false, deserialize = false)
    private transient WeakReference<SwitchRemoteInfo> parent;

    public IrPair(String buttonId, String buttonName, String deviceSerial, SwitchRemoteInfo parent) {
        // The button id and name parameters become the pair id and name; the on and off codes stay
        // null until their setters run.
        this.pairId = buttonId;
        this.pairName = buttonName;
        this.deviceSerial = deviceSerial;

        // A weak reference does not keep the parent alive, so getParent().get() returns null once
        // the parent has been collected.
        this.parent = new WeakReference<>(parent);
    }

    public String getPairId() {
        return pairId;
    }

    public void setPairId(String pairId) {
        this.pairId = pairId;
    }

    public String getPairName() {
        return pairName;
    }

    public void setPairName(String pairName) {
        this.pairName = pairName;
    }

    public byte[] getOnValue() {
        return onValue;
    }

    public void setOnValue(byte[] onValue) {
        this.onValue = onValue;
    }

    public byte[] getOffValue() {
        return offValue;
    }

    public void setOffValue(byte[] offValue) {
        this.offValue = offValue;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public WeakReference<SwitchRemoteInfo> getParent() {
        return parent;
    }

    public void setParent(WeakReference<SwitchRemoteInfo> parent) {
        this.parent = parent;
    }
}
