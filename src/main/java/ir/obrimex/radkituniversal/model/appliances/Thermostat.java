/*
 * Appliance with the type key CLASS_THERMOSTAT_KEY that owns a list of ThermostatInfo outputs and
 * offers two reset methods that rewrite every output in it.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Thermostat extends Appliance {
    private List<ThermostatInfo> outputs;

    public Thermostat() {
        super.setName("ترموستات");
        super.setImage("app_thermostat");
        this.type = "CLASS_THERMOSTAT_KEY";
    }

    public Thermostat(String name) {
        this(name, "app_thermostat");
    }

    public Thermostat(String name, String image) {
        super(name, image);
        this.type = "CLASS_THERMOSTAT_KEY";
        this.outputs = new ArrayList<ThermostatInfo>();
    }

    public String getApplianceType() {
        return this.type;
    }

    public List<ThermostatInfo> getAllOutputs() {
        return this.outputs;
    }

    public boolean addOutput(ThermostatInfo aOutput) {
        return this.outputs.add(aOutput);
    }

    public ThermostatInfo removeOutput(int aIndex) {
        return this.outputs.remove(aIndex);
    }

    public ThermostatInfo getOutput(int aIndex) {
        return this.outputs.get(aIndex);
    }

    /**
     * Sets each output to Off mode and UNKNOWN status, and writes Float.MIN_VALUE and
     * Integer.MIN_VALUE into the current, set and differential temperatures. These are the same
     * values the short ThermostatInfo constructor starts with.
     */
    public void resetAllOutputValues() {
        for(ThermostatInfo aOutput : outputs) {
            aOutput.setOutputMode(ThermostatInfo.OutputMode.Off);
            aOutput.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
            aOutput.setCurrentTemp(Float.MIN_VALUE);
            aOutput.setSettTemp(Integer.MIN_VALUE);
            aOutput.setDiffTemp(Integer.MIN_VALUE);
        }
    }

    /**
     * Works like resetAllOutputValues, except that the set temperature becomes 25 and the
     * differential becomes 2, so outputs reset this way hold real numbers instead of placeholders.
     */
    public void resetAllOutputValuesForScenario() {
        for (ThermostatInfo aOutput : outputs) {
            aOutput.setOutputMode(ThermostatInfo.OutputMode.Off);
            aOutput.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
            aOutput.setCurrentTemp(Float.MIN_VALUE);
            aOutput.setSettTemp(25);
            aOutput.setDiffTemp(2);
        }
    }
}
