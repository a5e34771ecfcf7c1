/*
 * Fan coil appliance with a single FanCoilInfo output, which is null until setOutput assigns one.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class FanCoil extends Appliance {
    private FanCoilInfo output;

    public FanCoil() {
        super.setName("فن کویل");
        super.setImage("app_fancoil");
        type = "CLASS_FAN_COIL_KEY";
    }

    public FanCoil(String name) {
        this(name, "app_fancoil");
    }

    public FanCoil(String name, String image) {
        super(name, image);
        type = "CLASS_FAN_COIL_KEY";
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public FanCoilInfo getOutput() {
        return output;
    }

    public void setOutput(FanCoilInfo output) {
        this.output = output;
    }

    /**
     * The null check lets this run before an output is set; it changes only the status to UNKNOWN
     * and leaves mode and temperatures untouched.
     */
    public void resetOutputValues() {
        if (output != null) {
            output.setStatus(FanCoilInfo.Status.UNKNOWN);
        }
    }
}
