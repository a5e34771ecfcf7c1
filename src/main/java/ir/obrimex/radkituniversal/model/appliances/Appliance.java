package ir.obrimex.radkituniversal.model.appliances;

import com.google.gson.annotations.SerializedName;

/**
 * Base of every appliance kept in a room: a display name, an image key (a drawable name) and the
 * "type" key that each subclass sets and that the appliance-list (de)serializers use to pick the
 * concrete class.
 */
public abstract class Appliance implements IAppliance {
    private String name;
    private String image;
    @SerializedName("type")
    protected String type;

    public Appliance() {
    }

    public Appliance(String name, String image) {
        this.name = name;
        this.image = image;
    }

    @Override
    public abstract String getApplianceType();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public void setImage(String image) {
        this.image = image;
    }
}
