/*
 * Common contract for appliances: a type key, name and image.
 */
package ir.obrimex.radkituniversal.model.appliances;

public interface IAppliance {
    String getApplianceType();

    String getName();

    String getImage();

    void setName(String name);

    void setImage(String image);
}
