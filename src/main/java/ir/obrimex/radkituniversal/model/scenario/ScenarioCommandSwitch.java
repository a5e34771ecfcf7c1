/*
 * Pairs a SwitchInfo with the on/off state a scenario should apply to it, held as a plain mutable
 * value with getters and setters.
 */
package ir.obrimex.radkituniversal.model.scenario;

import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;

public class ScenarioCommandSwitch {
    private SwitchInfo switchInfo;
    /**
     * The target state for the switch, which may differ from its current state.
     */
    private boolean switchStatus;

    public ScenarioCommandSwitch(SwitchInfo switchInfo, boolean switchStatus) {
        this.switchInfo = switchInfo;
        this.switchStatus = switchStatus;
    }

    public SwitchInfo getSwitchInfo() {
        return switchInfo;
    }

    public void setSwitchInfo(SwitchInfo switchInfo) {
        this.switchInfo = switchInfo;
    }

    public boolean getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(boolean switchStatus) {
        this.switchStatus = switchStatus;
    }
}
