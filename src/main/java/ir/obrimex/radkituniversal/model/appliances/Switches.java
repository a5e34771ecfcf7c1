/*
 * Appliance with the type key CLASS_SWITCHES_KEY that owns a plain list of SwitchInfo outputs; its
 * add, remove and index methods pass straight through to that list. Both shorter constructors lead
 * into the two-argument one, so the list is always created.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Switches extends Appliance {

    private List<SwitchInfo> switches;

    public Switches() {
        this("کلید", "app_switch");
    }

    public Switches(String name) {
        this(name, "app_switch");
    }

    public Switches(String name, String image) {
        super(name, image);
        this.type = "CLASS_SWITCHES_KEY";
        this.switches = new ArrayList<SwitchInfo>();
    }

    public String getApplianceType() {
        return this.type;
    }

    /**
     * Returns the list object itself, not a copy.
     */
    public List<SwitchInfo> getAllSwitches() {
        return this.switches;
    }

    public boolean addSwitch(SwitchInfo aSwitch) {
        return this.switches.add(aSwitch);
    }

    public SwitchInfo removeSwitch(int aIndex) {
        return this.switches.remove(aIndex);
    }

    public SwitchInfo getSwitch(int aIndex) {
        return this.switches.get(aIndex);
    }

}
