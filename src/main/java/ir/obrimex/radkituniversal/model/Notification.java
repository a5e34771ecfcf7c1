/*
 * Bundles a notification subscription: user key, package, fcm_id, device serial, inet_token,
 * selected inputs, input names, phone number and push and SMS flags. The constructor is the only
 * place values are set, and no accessors are shown.
 */
package ir.obrimex.radkituniversal.model;

public class Notification {
    private String user_key;
    private String package_name;
    private String fcm_id;
    private String serial_number;
    private String inet_token;
    /**
     * selected_inputs is kept as a single int, unlike the String input names.
     */
    private int selected_inputs;
    private String input_names;
    private String phone_number;
    private boolean enable_push;
    private boolean enable_sms;

    public Notification(String user_key, String package_name, String fcm_id, String serial_number, String inet_token, int selected_inputs, String input_names, String phone_number, boolean enable_push, boolean enable_sms) {
        this.user_key = user_key;
        this.package_name = package_name;
        this.fcm_id = fcm_id;
        this.serial_number = serial_number;
        this.inet_token = inet_token;
        this.selected_inputs = selected_inputs;
        this.input_names = input_names;
        this.phone_number = phone_number;
        this.enable_push = enable_push;
        this.enable_sms = enable_sms;
    }
}
