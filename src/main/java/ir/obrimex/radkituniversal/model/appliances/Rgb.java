/*
 * Groups DimmerInfo outputs under one appliance with the type key CLASS_RGB_KEY, and its add,
 * remove and index methods act directly on that list.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Rgb extends Appliance {
    private List<DimmerInfo> outputs;

    public Rgb() {
        super.setName("RGB");
        super.setImage("app_rgb");
        this.type = "CLASS_RGB_KEY";
    }

    public Rgb(String name) {
        this(name, "app_rgb");
    }

    public Rgb(String name, String image) {
        super(name, image);
        this.type = "CLASS_RGB_KEY";
        this.outputs = new ArrayList<DimmerInfo>();
    }

    public String getApplianceType() {
        return this.type;
    }

    /**
     * Returns the list object itself, so changes made by a caller alter this appliance's outputs.
     */
    public List<DimmerInfo> getAllOutputs() {
        return this.outputs;
    }

    public boolean addOutput(DimmerInfo aOutput) {
        return this.outputs.add(aOutput);
    }

    public DimmerInfo removeOutput(int aIndex) {
        return this.outputs.remove(aIndex);
    }

    public DimmerInfo getOutput(int aIndex) {
        return this.outputs.get(aIndex);
    }

    /**
     * Sets each output's value to 0 through setOutputValue, and leaves the outputs and their order
     * in place.
     */
    public void resetAllOutputValues() {
        for (DimmerInfo aOutput : outputs) {
            aOutput.setOutputValue(0);
        }
    }

}
