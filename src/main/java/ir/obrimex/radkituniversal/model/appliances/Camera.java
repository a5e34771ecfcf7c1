/*
 * Camera appliance that records its type key and carries an optional stream link, which is null
 * until setStreamLink is called.
 */
package ir.obrimex.radkituniversal.model.appliances;

public class Camera extends Appliance {
    private String streamLink;

    public Camera() {
        super.setName("دوربین");
        super.setImage("app_camera");
        type = "CLASS_CAMERA_APPLIANCE_KEY";
    }

    /**
     * Uses the same default image as the no-argument constructor and keeps only the given name.
     */
    public Camera(String name) {
        this(name, "app_camera");
    }

    public Camera(String name, String image) {
        super(name, image);
        type = "CLASS_CAMERA_APPLIANCE_KEY";
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public String getStreamLink() {
        return streamLink;
    }

    public void setStreamLink(String streamLink) {
        this.streamLink = streamLink;
    }
}
