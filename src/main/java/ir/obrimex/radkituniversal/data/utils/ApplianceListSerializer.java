/*
 * Writes a list of appliances as a JSON array for Gson, serializing each element as the concrete
 * class its appliance type tag names. Tags come from getApplianceType and are resolved through a
 * static table that matches ApplianceListDeserializer's, so anything written here can be read back
 * by tag. Elements keep their list order.
 */
package ir.obrimex.radkituniversal.data.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import ir.obrimex.radkituniversal.model.appliances.AirConditioner;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Camera;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenario;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.model.appliances.UserDefinedAppliance;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ApplianceListSerializer implements JsonSerializer<ArrayList<Appliance>> {
    /**
     * Keyed by the same strings getApplianceType returns, so an appliance reporting
     * CLASS_DIMMER_KEY is written as a Dimmer.
     */
    private static Map<String, Class> map = new TreeMap<>();

    static {
        map.put("CLASS_SWITCHES_KEY", Switches.class);
        map.put("CLASS_SWITCH_SCENARIO_KEY", SwitchScenario.class);
        map.put("CLASS_TELEVISION_KEY", Television.class);
        map.put("CLASS_DIMMER_KEY", Dimmer.class);
        map.put("CLASS_RGB_KEY", Rgb.class);
        map.put("CLASS_THERMOSTAT_KEY", Thermostat.class);
        map.put("CLASS_FAN_COIL_KEY", FanCoil.class);
        map.put("CLASS_HUMIDITY_KEY", Humidity.class);
        map.put("CLASS_POWER_PLANT_KEY", PowerPlant.class);
        map.put("CLASS_AIR_CONDITIONER_KEY", AirConditioner.class);
        map.put("CLASS_CUSTOM_REMOTE_KEY", CustomRemote.class);
        map.put("CLASS_SWITCH_REMOTE_KEY", SwitchRemote.class);
        map.put("CLASS_UD_APPLIANCE_KEY", UserDefinedAppliance.class);
        map.put("CLASS_CAMERA_APPLIANCE_KEY", Camera.class);
        map.put("CLASS_INPUTS_APPLIANCE_KEY", Inputs.class);
    }

    @Override
    public JsonElement serialize(ArrayList<Appliance> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            // Returning null for a null list makes Gson emit JSON null instead of an array.
            return null;
        }

        JsonArray array = new JsonArray();
        // A null element fails at getApplianceType with a NullPointerException.
        for (Appliance serializable : src) {
            Class clazz = map.get(serializable.getApplianceType());
            if (clazz == null) {
                // Any unmapped tag aborts serialization of the whole list.
                throw new RuntimeException("Unknown class: " + serializable.getApplianceType());
            }

            // Serializing as the looked-up class makes Gson write that class's fields rather than
            // only those of the declared Appliance type, and the deserializer depends on those
            // fields including the type tag.
            JsonElement el = context.serialize(serializable, clazz);
            array.add(el);
        }

        return array;
    }
}
