/*
 * Inputs appliance holding an indexed list of SwitchInfo entries that callers add, read and remove
 * by position.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Inputs extends Appliance {
    private List<SwitchInfo> switches;

    public Inputs() {
        // Delegates to the two-argument constructor, so the switch list is created on this path
        // too.
        this("ورودی‌ها", "app_inputs");
    }

    public Inputs(String name) {
        this(name, "app_inputs");
    }

    public Inputs(String name, String image) {
        super(name, image);
        type = "CLASS_INPUTS_APPLIANCE_KEY";
        switches = new ArrayList<>();
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public List<SwitchInfo> getAllSwitches() {
        return switches;
    }

    public boolean addSwitch(SwitchInfo switchInfo) {
        return switches.add(switchInfo);
    }

    public SwitchInfo removeSwitch(int index) {
        // Works by index; an out-of-range index throws IndexOutOfBoundsException from the list.
        return switches.remove(index);
    }

    public SwitchInfo getSwitch(int index) {
        return switches.get(index);
    }
}
