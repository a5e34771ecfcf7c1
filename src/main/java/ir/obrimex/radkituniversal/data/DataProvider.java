/*
 * Keeps one shared HomeRoot in memory, read from TinyDB under a single key at construction or
 * reload and written back by the save methods. resetHome swaps in an empty home and restores
 * default Settings before saving.
 */
package ir.obrimex.radkituniversal.data;

import android.content.Context;

import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Settings;

public class DataProvider {
    private static volatile DataProvider mInstance;
    private TinyDB db;
    private HomeRoot mHome;
    private static final String PERSIST_HOME_KEY = "HOME_ROOT_KEY";

    private DataProvider(Context context) {
        loadData(context);
    }

    /**
     * The Context matters only on the call that constructs the instance, and later calls ignore
     * it. The second check inside the lock stops two racing first callers from each creating one.
     */
    public static DataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DataProvider.class) {
                if (mInstance == null)
                    mInstance = new DataProvider(context);
            }
        }
        return mInstance;
    }

    private void loadData(Context context) {
        db = new TinyDB(context);
        mHome = db.getObject(PERSIST_HOME_KEY, HomeRoot.class);
        // With nothing stored yet, callers get a fresh empty HomeRoot, never null.
        if (mHome == null) mHome = new HomeRoot();
    }

    public void reloadHome(Context context) {
        loadData(context);
    }

    public HomeRoot getHome() {
        return mHome;
    }

    /**
     * The next getInstance then reconstructs the provider and rereads storage.
     */
    public static void invalidateData() {
        mInstance = null;
    }

    public void saveHome() {
        db.putObject(PERSIST_HOME_KEY, mHome, true);
    }

    public void saveHomeSynced() {
        db.putObject(PERSIST_HOME_KEY, mHome, false);
    }

    public void resetHome(Context context) {
        mHome = new HomeRoot();
        Settings.setFirstRun(context, true);
        Settings.setAdminViewEnabled(context, true);
        Settings.setUserPassword(context, "1234");
        Settings.setUserPassEnabled(context, false);
        saveHomeSynced();
    }
}
