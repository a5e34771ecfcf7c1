/*
 * Air conditioner appliance whose constructors store its type key, which getApplianceType returns;
 * the no-argument form also sets a default name and image.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class AirConditioner extends Appliance {
    public AirConditioner(String name, String image) {
        super(name, image);

        type = "CLASS_AIR_CONDITIONER_KEY";
    }

    public AirConditioner() {
        super.setName("کولر گازی");
        super.setImage("app_air_conditioner");
        type = "CLASS_AIR_CONDITIONER_KEY";
    }

    @Override
    public String getApplianceType() {
        return type;
    }
}
