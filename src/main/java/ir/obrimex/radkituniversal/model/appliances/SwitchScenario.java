/*
 * Appliance with the type key CLASS_SWITCH_SCENARIO_KEY that keeps an ordered list of
 * SwitchScenarioInstance entries. Every constructor leads into the two-argument one, so the list
 * is always created, and the default name and the app_switch_sc image fill in any missing
 * arguments.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class SwitchScenario extends Appliance {
    private List<SwitchScenarioInstance> switches;

    public SwitchScenario() {
        this("کلید سناریو", "app_switch_sc");
    }

    public SwitchScenario(String name) {
        this(name, "app_switch_sc");
    }

    public SwitchScenario(String name, String image) {
        super(name, image);
        this.type = "CLASS_SWITCH_SCENARIO_KEY";
        this.switches = new ArrayList<SwitchScenarioInstance>();
    }

    public String getApplianceType() {
        return this.type;
    }

    public List<SwitchScenarioInstance> getAllSwitchScenarios() {
        return this.switches;
    }

    public boolean addSwitchScenario(SwitchScenarioInstance aSwitch) {
        return this.switches.add(aSwitch);
    }

    /**
     * Removal and lookup by index follow List rules: an index outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public SwitchScenarioInstance removeSwitchScenario(int aIndex) {
        return this.switches.remove(aIndex);
    }

    public SwitchScenarioInstance getSwitchScenario(int aIndex) {
        return this.switches.get(aIndex);
    }
}
