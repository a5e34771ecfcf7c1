/*
 * Smallest appliance type: its name and image come from the caller, it has the type key
 * CLASS_UD_APPLIANCE_KEY, and it holds no outputs of its own.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class UserDefinedAppliance extends Appliance {

    public UserDefinedAppliance(String name, String image) {
        super(name, image);
        this.type = "CLASS_UD_APPLIANCE_KEY";
    }

    public String getApplianceType() {
        return this.type;
    }
}
