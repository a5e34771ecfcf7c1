/*
 * Reads and writes app-wide preferences, all in one private SharedPreferences file named by
 * SETTINGS_FILE. Each getter opens the file and returns its stored value, or a fixed default when
 * the key is absent. Each setter writes one key with commit(), which writes synchronously and
 * returns whether the write succeeded. resetSettings clears every key, so each getter then returns
 * its default again.
 */
package ir.obrimex.radkituniversal.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String SETTINGS_FILE = "obrimex_set";
    /**
     * The stored data is indexed by these literal key strings, so changing one makes values saved
     * under the old string unreachable.
     */
    private static final String IS_FIRST_RUN_KEY = "XE01";
    private static final String USER_PASSWORD_KEY = "XE02";
    private static final String USER_REM_PASS_KEY = "XE03";
    private static final String IS_PASS_ENABLED = "XE04";
    private static final String IS_CUSTOM_BACK_POSTER = "XE05";
    private static final String USER_API_KEY = "XE06";
    private static final String USER_MOBILE_NUMBER = "XE07";
    private static final String ENABLE_NOTIFICATIONS = "XE08";
    private static final String IS_ADMIN_VIEW_ENABLED = "XE09";

    /**
     * After this succeeds, isFirstRun, isAdminViewEnabled and isNotificationEnabled read true
     * again, and getUserPassword reads "1234".
     */
    public static boolean resetSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.clear();
        // commit() is used instead of apply() so the caller learns whether the clear was written.
        return editor.commit();
    }

    public static boolean isFirstRun(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install or a reset counts as a first run until
        // setFirstRun(context, false) succeeds.
        return settings.getBoolean(IS_FIRST_RUN_KEY, true);
    }

    public static boolean setFirstRun(Context context, boolean firstRun) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_FIRST_RUN_KEY, firstRun);
        return editor.commit();
    }

    public static String getUserPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // With no stored password the literal "1234" is returned, so the getter never returns null
        // unless null is stored.
        return settings.getString(USER_PASSWORD_KEY, "1234");
    }

    public static boolean setUserPassword(Context context, String userPassword) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(USER_PASSWORD_KEY, userPassword);
        return editor.commit();
    }

    public static boolean getRememberUserPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // The remember-password and password-enabled flags both default to false when absent.
        return settings.getBoolean(USER_REM_PASS_KEY, false);
    }

    public static boolean setRememberUserPassword(Context context, boolean isRemember) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(USER_REM_PASS_KEY, isRemember);
        return editor.commit();
    }

    public static boolean isUserPassEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        return settings.getBoolean(IS_PASS_ENABLED, false);
    }

    public static boolean setUserPassEnabled(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_PASS_ENABLED, isEnabled);
        return editor.commit();
    }

    public static boolean isAdminViewEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // Admin view and notifications both default to enabled when the key is absent.
        return settings.getBoolean(IS_ADMIN_VIEW_ENABLED, true);
    }

    public static boolean setAdminViewEnabled(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_ADMIN_VIEW_ENABLED, isEnabled);
        return editor.commit();
    }

    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        return settings.getBoolean(ENABLE_NOTIFICATIONS, true);
    }

    public static boolean setNotificationEnabled(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(ENABLE_NOTIFICATIONS, isEnabled);
        return editor.commit();
    }

    public static boolean isCustomBackPoster(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // Defaults to false when absent; this flag is kept apart from the wallpaper name in Room.
        return settings.getBoolean(IS_CUSTOM_BACK_POSTER, false);
    }

    public static boolean setCustomBackPoster(Context context, boolean isCustomBackPoster) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_CUSTOM_BACK_POSTER, isCustomBackPoster);
        return editor.commit();
    }

    public static String getUserApiKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // The API key and mobile number getters default to an empty string when the key is absent.
        return settings.getString(USER_API_KEY, "");
    }

    public static boolean setUserApiKey(Context context, String apiKey) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(USER_API_KEY, apiKey);
        return editor.commit();
    }

    public static String getUserMobileNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        return settings.getString(USER_MOBILE_NUMBER, "");
    }

    public static boolean setUserMobileNumber(Context context, String number) {
        // A null number goes through putString, which SharedPreferences treats as removing the
        // key, so the getter then returns its default.
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(USER_MOBILE_NUMBER, number);
        return editor.commit();
    }
}
