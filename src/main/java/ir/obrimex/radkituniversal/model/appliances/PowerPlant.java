/*
 * Power plant appliance with a single PowerPlantInfo output, which is null until setOutput assigns
 * one.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class PowerPlant extends Appliance {
    private PowerPlantInfo output;

    public PowerPlant() {
        super.setName("موتورخانه");
        super.setImage("app_powerplant");
        type = "CLASS_POWER_PLANT_KEY";
    }

    public PowerPlant(String name) {
        // Fills in the same default image that the no-argument constructor uses.
        this(name, "app_powerplant");
    }

    public PowerPlant(String name, String image) {
        super(name, image);
        type = "CLASS_POWER_PLANT_KEY";
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public PowerPlantInfo getOutput() {
        return output;
    }

    public void setOutput(PowerPlantInfo output) {
        this.output = output;
    }

    /**
     * The null check makes this do nothing before setOutput; only the output's status changes, to
     * UNKNOWN.
     */
    public void resetOutputValues() {
        if (output != null) {
            output.setStatus(PowerPlantInfo.Status.UNKNOWN);
        }
    }
}
