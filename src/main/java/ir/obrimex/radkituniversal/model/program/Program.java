/*
 * Holds one scheduled entry for a device: its name, numeric code, start hour and minute, seven
 * per-day flags, a command string and the device handle. Day flags come from a bit mask given to
 * the six-argument constructor, and getSelectedDaysString turns them into a label for display.
 * Objects are mutable through setters, except the day flags, which can only change through the
 * array that getDays hands out.
 */
package ir.obrimex.radkituniversal.model.program;

public class Program {

    private String name;
    private int programCode;
    private int hour;
    private int minute;
    /**
     * Always length 7; index i mirrors bit i of the day mask.
     */
    private boolean[] days;

    private String command;
    private String deviceHandle;


    /**
     * Delegates the field setup to the five-argument constructor first, because setDays writes
     * into the array that constructor allocates.
     */
    public Program(String deviceHandle, String name, int programCode, int hour, int minutes, byte dayByte) {
        this(deviceHandle, name, programCode, hour, minutes);
        setDays(dayByte);
    }

    /**
     * With this constructor no day is set, so getSelectedDaysString gives its label for an empty
     * selection.
     */
    public Program(String deviceHandle, String name, int programCode, int hour, int minutes) {
        this.name = name;
        this.programCode = programCode;
        this.hour = hour;
        this.minute = minutes;
        this.days = new boolean[7];
        this.deviceHandle = deviceHandle;
    }

    public String getName() {
        return name;
    }

    public int getProgramCode() {
        return programCode;
    }

    public void setProgramCode(int programCode) {
        this.programCode = programCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minutes) {
        this.minute = minutes;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDeviceHandle() {
        return deviceHandle;
    }

    public void setDeviceHandle(String deviceHandle) {
        this.deviceHandle = deviceHandle;
    }

    /**
     * Returns the field itself, so writes by the caller change this program's days.
     */
    public boolean[] getDays() {
        return days;
    }

    /**
     * Bit i goes to days[i] and bit 7 is ignored; for example, dayByte 5 (binary 101) sets days[0]
     * and days[2].
     */
    private void setDays(byte dayByte) {
        days[0] = ((dayByte & 1) > 0);
        days[1] = ((dayByte & 2) > 0);
        days[2] = ((dayByte & 4) > 0);
        days[3] = ((dayByte & 8) > 0);
        days[4] = ((dayByte & 16) > 0);
        days[5] = ((dayByte & 32) > 0);
        days[6] = ((dayByte & 64) > 0);
    }

    /**
     * Appends a one-letter label plus two spaces for each set day, in index order.
     */
    public String getSelectedDaysString() {
        StringBuilder builder = new StringBuilder();

        if (days[0]) {
            builder.append("ش  ");
        }
        if (days[1]) {
            builder.append("ی  ");
        }
        if (days[2]) {
            builder.append("د  ");
        }
        if (days[3]) {
            builder.append("س  ");
        }
        if (days[4]) {
            builder.append("چ  ");
        }
        if (days[5]) {
            builder.append("پ  ");
        }
        if (days[6]) {
            builder.append("ج  ");
        }

        // Each label is 3 characters, so a length of 21 means all seven days are set.
        if (builder.length() == 0) {
            //no item selected
            return "فقط یک بار";
        } else if (builder.length() == 21) {
            return "تمام هفته";
        } else {
            // Drops one trailing space only, so one space stays at the end; days 0 and 2 give 6
            // characters, which become 5.
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
    }
}
