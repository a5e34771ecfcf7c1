/*
 * Appliance holding a list of IR buttons, which findById looks up by button id.
 */
package ir.obrimex.radkituniversal.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class CustomRemote extends Appliance {
    private List<IrButton> buttons;

    public CustomRemote() {
        super.setName("ریموت دلخواه");
        super.setImage("app_remote");
        type = "CLASS_CUSTOM_REMOTE_KEY";
    }

    public CustomRemote(String name) {
        this(name, "app_remote");
    }

    public CustomRemote(String name, String image) {
        super(name, image);
        type = "CLASS_CUSTOM_REMOTE_KEY";
        // Only the name constructors create the list; the no-argument constructor leaves buttons
        // null.
        buttons = new ArrayList<>();
    }

    @Override
    public String getApplianceType() {
        return type;
    }

    public List<IrButton> getAllButtons() {
        return buttons;
    }

    /**
     * Scans the list in order, comparing getButtonId with equals, and returns the first match, or
     * null when no button has that id.
     */
    public IrButton findById(String id) {
        for (IrButton button : buttons) {
            if (button.getButtonId().equals(id))
                return button;
        }
        return null;
    }
}
