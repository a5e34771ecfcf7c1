/*
 * Models a named room that owns an ordered list of appliances and an optional wallpaper name. The
 * appliance methods pass straight through to the list, whose getter and setter share it by
 * reference.
 */
package ir.obrimex.radkituniversal.model;

import ir.obrimex.radkituniversal.model.appliances.Appliance;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private String name;
    private String wallpaper;
    private List<Appliance> mAppliances = new ArrayList<>();

    public Room(String name) {
        this.name = name;
        // The new room starts with the "NA" marker, so getWallpaper returns the default image
        // until a wallpaper is set.
        wallpaper = "NA";
    }

    public void setAppliances(List<Appliance> appliances) {
        mAppliances = appliances;
    }

    public List<Appliance> getAllAppliances() {
        return mAppliances;
    }

    public Appliance getAppliance(int index) {
        return mAppliances.get(index);
    }

    public boolean addAppliance(Appliance appliance) {
        return mAppliances.add(appliance);
    }

    public Appliance removeAppliance(int index) {
        return mAppliances.remove(index);
    }

    public boolean removeAppliance(Appliance appliance) {
        return mAppliances.remove(appliance);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWallpaper() {
        // "NA" marks a room without its own wallpaper
        if (wallpaper == null || wallpaper.equals("NA"))
            return "back_poster.png";
        // Any other stored value, including an empty string, is returned unchanged;
        // setWallpaper(null) falls back to the default too.
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }
}
