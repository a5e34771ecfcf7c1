/*
 * Holds one app installation's registration record: package name, fcm_id, custom_id and whether
 * push is enabled. The constructor sets these four values, and each one can later be replaced
 * through its setter. first_seen has no constructor parameter and no accessor.
 */
package ir.obrimex.radkituniversal.model;

public class App {
    private String package_name;
    private String fcm_id;
    private String custom_id;
    private boolean enable_push;
    private String first_seen;

    public App(String package_name, String fcm_id, String custom_id, boolean enable_push) {
        this.package_name = package_name;
        this.fcm_id = fcm_id;
        this.custom_id = custom_id;
        this.enable_push = enable_push;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getFcm_id() {
        return fcm_id;
    }

    public void setFcm_id(String fcm_id) {
        this.fcm_id = fcm_id;
    }

    public String getCustom_id() {
        return custom_id;
    }

    public void setCustom_id(String custom_id) {
        this.custom_id = custom_id;
    }

    /**
     * The boolean getter uses the get prefix like the other accessors rather than is.
     */
    public boolean getEnable_push() {
        return enable_push;
    }

    public void setEnable_push(boolean enable_push) {
        this.enable_push = enable_push;
    }
}
