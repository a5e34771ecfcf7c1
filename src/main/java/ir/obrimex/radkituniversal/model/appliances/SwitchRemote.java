/*
 * Appliance with the type key CLASS_SWITCH_REMOTE_KEY that holds a list of SwitchRemoteInfo
 * entries, reachable only through getAllSwitches.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class SwitchRemote extends Appliance {
    private List<SwitchRemoteInfo> switches;

    public SwitchRemote() {
        super.setName(" کلید بیسیم");
        super.setImage("app_remote_switch");
        this.type = "CLASS_SWITCH_REMOTE_KEY";
    }

    public SwitchRemote(String name) {
        this(name, "app_remote_switch");
    }

    public SwitchRemote(String name, String image) {
        super(name, image);
        this.type = "CLASS_SWITCH_REMOTE_KEY";
        this.switches = new ArrayList<SwitchRemoteInfo>();
    }

    public String getApplianceType() {
        return this.type;
    }

    /**
     * Returns the list object itself; with no add or remove methods here, switches are added or
     * removed by changing this list.
     */
    public List<SwitchRemoteInfo> getAllSwitches() {
        return this.switches;
    }
}
