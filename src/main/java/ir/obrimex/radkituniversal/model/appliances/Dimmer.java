/*
 * Dimmer appliance owning an ordered list of DimmerInfo outputs that callers add, read and remove
 * by list index; resetAllOutputValues sets every output's value to zero.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Dimmer extends Appliance {
    private List<DimmerInfo> outputs;

    public Dimmer() {
        super.setName("دیمر");
        super.setImage("app_dimmer");
        type = "CLASS_DIMMER_KEY";
    }

    public Dimmer(String name) {
        this(name, "app_dimmer");
    }

    public Dimmer(String name, String image) {
        super(name, image);
        type = "CLASS_DIMMER_KEY";
        // The list is created only here and through the one-argument constructor; the no-argument
        // constructor leaves outputs null.
        outputs = new ArrayList<>();
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public List<DimmerInfo> getAllOutputs() {
        return outputs;
    }

    public boolean addOutput(DimmerInfo outputInfo) {
        return outputs.add(outputInfo);
    }

    public DimmerInfo removeOutput(int index) {
        return outputs.remove(index);
    }

    public DimmerInfo getOutput(int index) {
        return outputs.get(index);
    }

    /**
     * Sets only outputValue to 0; each output's status and name stay as they were.
     */
    public void resetAllOutputValues() {
        for (DimmerInfo info : outputs) {
            info.setOutputValue(0);
        }
    }
}
