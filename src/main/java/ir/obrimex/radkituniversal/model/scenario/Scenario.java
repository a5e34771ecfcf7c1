package ir.obrimex.radkituniversal.model.scenario;

/**
 * A saved scenario: name, icon (a drawable name, read and written both as "image" and as "icon"),
 * its commands as the JSON list of ScenarioItem and how many times the device repeats it.
 */
public class Scenario {
    private String name;
    private String icon;
    private String commands;
    private int numberOfExecutes;

    public Scenario(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImage() {
        return icon;
    }

    public void setImage(String image) {
        this.icon = image;
    }

    public String getCommands() {
        return commands;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public int getNumberOfExecutes() {
        return numberOfExecutes;
    }

    public void setNumberOfExecutes(int numberOfExecutes) {
        this.numberOfExecutes = numberOfExecutes;
    }
}
