package ir.obrimex.radkituniversal.model.scenario;

/**
 * One command of a scenario: a title to show, the appliance type key, the command as JSON and the
 * delay in milliseconds before the next command.
 */
public class ScenarioItem implements Cloneable {
    private String title;
    private String type;
    private String command;
    private int delay;

    public ScenarioItem(String title, String type, String command, int delay) {
        this.title = title;
        this.type = type;
        this.command = command;
        this.delay = delay;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getCommand() {
        return command;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public ScenarioItem clone() {
        try {
            return (ScenarioItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
