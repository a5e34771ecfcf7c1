/*
 * Humidity control appliance owning an indexed list of ThermostatInfo outputs, with two reset
 * routines that differ only in the set and differential values they write.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Humidity extends Appliance {
    private List<ThermostatInfo> outputs;

    public Humidity() {
        super.setName("کنترل رطوبت");
        super.setImage("app_humidity");
        type = "CLASS_HUMIDITY_KEY";
    }

    public Humidity(String name) {
        this(name, "app_humidity");
    }

    public Humidity(String name, String image) {
        super(name, image);
        type = "CLASS_HUMIDITY_KEY";
        // Only the name constructors create the list; the no-argument constructor leaves outputs
        // null.
        outputs = new ArrayList<>();
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public List<ThermostatInfo> getAllOutputs() {
        return outputs;
    }

    public boolean addOutput(ThermostatInfo outputInfo) {
        return outputs.add(outputInfo);
    }

    public ThermostatInfo removeOutput(int index) {
        return outputs.remove(index);
    }

    public ThermostatInfo getOutput(int index) {
        return outputs.get(index);
    }

    /**
     * Sets mode Off and status UNKNOWN on every output, the current value to Float.MIN_VALUE (the
     * smallest positive float), and the set and differential values to Integer.MIN_VALUE.
     */
    public void resetAllOutputValues() {
        for (ThermostatInfo info : outputs) {
            info.setOutputMode(ThermostatInfo.OutputMode.Off);
            info.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
            info.setCurrentTemp(Float.MIN_VALUE);
            info.setSettTemp(Integer.MIN_VALUE);
            info.setDiffTemp(Integer.MIN_VALUE);
        }
    }

    /**
     * Same as resetAllOutputValues, except that the set and differential values become 25 and 2
     * instead of Integer.MIN_VALUE.
     */
    public void resetAllOutputValuesForScenario() {
        for (ThermostatInfo info : outputs) {
            info.setOutputMode(ThermostatInfo.OutputMode.Off);
            info.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
            info.setCurrentTemp(Float.MIN_VALUE);
            info.setSettTemp((int) 25);
            info.setDiffTemp((int) 2);
        }
    }
}
