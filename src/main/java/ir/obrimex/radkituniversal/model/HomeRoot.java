/*
 * Keeps the whole home model in one object: the rooms, the devices and the scenarios, plus a flag
 * for limited backup. Each getter returns the live list rather than a copy, so callers that change
 * it change the model. Each setter swaps in the caller's list by reference, so passing null makes
 * later calls on that list fail.
 */
package ir.obrimex.radkituniversal.model;

import ir.obrimex.radkituniversal.model.scenario.Scenario;

import java.util.ArrayList;
import java.util.List;

public class HomeRoot {
    /**
     * The lists start empty, so a fresh HomeRoot can be read or added to without any setter call.
     */
    private List<Room> mRooms = new ArrayList<>();
    private List<ObrimexDevice> mDevices = new ArrayList<>();
    private List<Scenario> mScenarios = new ArrayList<>();
    private boolean isLimitedBackup = false;

    public List<ObrimexDevice> getAllDevices() {
        return mDevices;
    }

    public void setDevices(List<ObrimexDevice> devices) {
        mDevices = devices;
    }

    public boolean addDevice(ObrimexDevice device) {
        return mDevices.add(device);
    }

    /**
     * Pass an int for removal by position and a ObrimexDevice for removal by equality. A boxed
     * Integer would select the wrong overload.
     */
    public ObrimexDevice removeDevice(int index) {
        return mDevices.remove(index);
    }

    public boolean removeDevice(ObrimexDevice device) {
        return mDevices.remove(device);
    }

    /**
     * Scans devices in list order and returns the first whose serial equals the argument, or null
     * when none does; every stored device must have a non-null serial, since equals is called on
     * the device's value.
     */
    public ObrimexDevice getDeviceBySerial(String obrimexDeviceSerial) {
        for (ObrimexDevice d : mDevices) {
            if (d.getSerialNumber().equals(obrimexDeviceSerial)) {
                return d;
            }
        }
        return null;
    }

    public List<Room> getAllRooms() {
        return mRooms;
    }

    public void setRooms(List<Room> rooms) {
        mRooms = rooms;
    }

    /**
     * An index outside 0 to size minus 1 throws IndexOutOfBoundsException; the same holds for
     * getScenario and the index-based removes.
     */
    public Room getRoom(int index) {
        return mRooms.get(index);
    }

    public boolean addRoom(Room room) {
        return mRooms.add(room);
    }

    public Room removeRoom(int index) {
        return mRooms.remove(index);
    }

    /**
     * Removes the first room that equals the argument and returns false when none does; room
     * equality is whatever Room's equals defines.
     */
    public boolean removeRoom(Room room) {
        return mRooms.remove(room);
    }

    public List<Scenario> getAllScenarios() {
        return mScenarios;
    }

    public void setScenarios(List<Scenario> scenarios) {
        mScenarios = scenarios;
    }

    public Scenario getScenario(int index) {
        return mScenarios.get(index);
    }

    public boolean addScenario(Scenario scenario) {
        return mScenarios.add(scenario);
    }

    public Scenario removeScenario(int index) {
        return mScenarios.remove(index);
    }

    public boolean removeScenario(Scenario scenario) {
        return mScenarios.remove(scenario);
    }

    public boolean isLimitedBackup() {
        return isLimitedBackup;
    }

    public void setLimitedBackup(boolean limitedBackup) {
        isLimitedBackup = limitedBackup;
    }
}
