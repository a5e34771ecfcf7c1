package ir.obrimex.radkituniversal.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import ir.obrimex.radkituniversal.data.utils.ApplianceListDeserializer;
import ir.obrimex.radkituniversal.data.utils.ApplianceListSerializer;
import ir.obrimex.radkituniversal.model.appliances.Appliance;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Keeps objects as JSON strings in the app's default SharedPreferences
 * (ir.obrimex.radkituniversal_preferences.xml, the file a backup carries). Room appliance lists
 * go through the appliance-list serializer and deserializer, so each appliance comes back as its
 * own class.
 */
public class TinyDB {
    private static final Type APPLIANCE_LIST_TYPE = new TypeToken<List<Appliance>>() {
    }.getType();

    private final SharedPreferences preferences;
    private final Gson gson;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        gson = new GsonBuilder()
                .registerTypeAdapter(APPLIANCE_LIST_TYPE, new ApplianceListSerializer())
                .registerTypeAdapter(APPLIANCE_LIST_TYPE, new ApplianceListDeserializer())
                .create();
    }

    /**
     * Returns null when the key is missing (DataProvider then starts from an empty home).
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        if (json == null) return null;
        return gson.fromJson(json, classOfT);
    }

    /**
     * Writes in the background (apply) when async is true, else at once (commit).
     */
    public void putObject(String key, Object object, boolean async) {
        SharedPreferences.Editor editor = preferences.edit().putString(key, gson.toJson(object));
        if (async)
            editor.apply();
        else
            editor.commit();
    }
}
