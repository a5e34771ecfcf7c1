/*
 * Appliance with the type key CLASS_TELEVISION_KEY that stores its IR buttons in a map keyed by
 * button id and can hold a reference to a device.
 */
package ir.obrimex.radkituniversal.model.appliances;

import ir.obrimex.radkituniversal.model.ObrimexDevice;

import java.util.HashMap;

public class Television extends Appliance {
    private HashMap<String, IrButton> irButtons;
    /**
     * device is set only through setDevice; no constructor assigns it.
     */
    private ObrimexDevice device;

    public Television() {
        super.setName("تلویزیون");
        super.setImage("app_television");
        this.type = "CLASS_TELEVISION_KEY";
    }

    public Television(String name) {
        this(name, "app_television");
    }

    public Television(String name, String image) {
        super(name, image);
        this.type = "CLASS_TELEVISION_KEY";
        this.irButtons = new HashMap<String, IrButton>();
    }

    public String getApplianceType() {
        return this.type;
    }

    public HashMap<String, IrButton> getButtons() {
        return this.irButtons;
    }

    /**
     * Uses getButtonId() as the key, so adding a second button with the same id replaces the
     * first; a null button throws NullPointerException before anything is stored.
     */
    public void addIrButton(IrButton aIrButton) {
        this.irButtons.put(aIrButton.getButtonId(), aIrButton);
    }

    public void removeIrButton(String aIrButtonId) {
        this.irButtons.remove(aIrButtonId);
    }

    /**
     * Returns null when no button has that id.
     */
    public IrButton getButton(String aIrButtonId) {
        return this.irButtons.get(aIrButtonId);
    }


    public ObrimexDevice getDevice() {
        return device;
    }

    public void setDevice(ObrimexDevice device) {
        this.device = device;
    }
}
