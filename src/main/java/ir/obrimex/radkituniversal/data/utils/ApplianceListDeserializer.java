/*
 * Turns a JSON array of appliances back into concrete Appliance subclasses for Gson. Each
 * element's "type" string is looked up in a static tag-to-class table, and Gson then deserializes
 * that element as the class it finds, so subclass fields are restored instead of a plain base
 * object. The table must stay identical to the one in ApplianceListSerializer, which writes with
 * the same fifteen tags.
 */
package ir.obrimex.radkituniversal.data.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApplianceListDeserializer implements JsonDeserializer<List<Appliance>> {

    /**
     * Adding an appliance subclass means adding its tag here and in the serializer's map, or round
     * trips fail with Unknown class.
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
    public List<Appliance> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        List<Appliance> list = new ArrayList<>();

        // Input that is not an array makes getAsJsonArray throw, and an empty array yields an
        // empty list.
        JsonArray jsonArray = json.getAsJsonArray();
        for (JsonElement element : jsonArray) {
            // An element without a type member makes get return null, so getAsString throws a
            // NullPointerException.
            String type = element.getAsJsonObject().get("type").getAsString();
            Class clazz = map.get(type);

            if (clazz == null) {
                // One unknown tag aborts the whole list rather than skipping that element.
                throw new RuntimeException("Unknown class: " + type);
            }

            // Passing the concrete class, not List, keeps Gson from routing back into this
            // deserializer.
            Object item = context.deserialize(element, clazz);

            list.add((Appliance) item);
        }

        return list;
    }
}
