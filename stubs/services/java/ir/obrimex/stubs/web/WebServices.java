/*
 * Stand-in for our three web services (not part of the app), served over HTTPS with the sandbox's
 * self-signed certificate on 127.0.0.1 (stubs/sandbox.sh points backend.example, otp.example and
 * push.example there):
 *  - our backup server (io.http.IBackupFileService, base https://backend.example/users/): upload.php,
 *    get_backups_list.php, get_backup.php, delete.php, share.php;
 *  - the push-notification settings service (io.http.IPushNotificationService, base
 *    https://push.example/): apps/{fcm_id}, apps/, notify/user, notify/;
 *  - the OTP sign-in service (OtpActivity, SmsReceiver): users/request_sms.php,
 *    users/request_email.php, users/verify_otp.php.
 * Written from the app's callers; every path is served on every host name.
 */
package ir.obrimex.stubs.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ir.obrimex.stubs.StubsTls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Use: {@code WebServices web = WebServices.start();} (port 443) ... {@code web.lastOtp()} ...
 * {@code web.stop()}. Everything is kept in memory for the life of the instance.
 * <p>
 * Backups are kept per user key (the API key verify_otp.php hands out) as a list of
 * (backup_name, file bytes); the list answer holds the backup_name strings in upload order and the
 * id the app sends is the position in that list. share.php copies a backup to the partner, looked
 * up as a signed-in user's mobile, e-mail or API key (else the partner text is used as the key).
 * <p>
 * An OTP request issues a random 6-digit code for the (name, email, mobile) sent; verify_otp.php
 * accepts only an issued, unused code and answers the profile with an API key (the same key
 * again for a mobile, or for request_email.php an e-mail address, that signed in before).
 */
public class WebServices {

    /** One stored backup. */
    public static class Backup {
        public final String name;
        public final byte[] content;

        public Backup(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Backup>> backups = new LinkedHashMap<>();
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    private final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    private final Map<String, JsonObject> pendingOtps = new LinkedHashMap<>();
    private final Map<String, JsonObject> profilesByMobile = new LinkedHashMap<>();
    private final Map<String, String> pendingIds = new HashMap<>();
    private volatile String lastOtp;
    private volatile String lastApiKey;
    /** "METHOD /path" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private WebServices(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubsTls.serverContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:443 (the port the app's https:// URLs use). */
    public static WebServices start() throws Exception {
        return start(443);
    }

    public static WebServices start(int port) throws Exception {
        return new WebServices(port);
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------------------------------------------ accessors for tests

    /** The last OTP code issued, or null. */
    public String lastOtp() {
        return lastOtp;
    }

    /** The SMS text SmsReceiver expects for the last code ("...: " then the 6 digits). */
    public String lastOtpMessage() {
        return lastOtp == null ? null : "<#> Your code: " + lastOtp;
    }

    /** The API key of the last successful verify_otp.php, or null. */
    public String lastApiKey() {
        return lastApiKey;
    }

    public synchronized List<Backup> backups(String key) {
        List<Backup> l = backups.get(key);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** Stores a backup as upload.php would. */
    public synchronized void putBackup(String key, String name, byte[] content) {
        backups.computeIfAbsent(key, k -> new ArrayList<>()).add(new Backup(name, content));
    }

    /** Apps posted to apps/, by fcm_id. */
    public synchronized Map<String, JsonObject> apps() {
        return new LinkedHashMap<>(apps);
    }

    /** Notification settings posted to notify/, by "serial|user_key". */
    public synchronized Map<String, JsonObject> notifications() {
        return new LinkedHashMap<>(notifications);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            requests.add(method + " " + path);
            byte[] body = readAll(ex.getRequestBody());
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                if (path.startsWith("/users/")) {
                    users(ex, name, body);
                } else if (path.startsWith("/apps")) {
                    apps(ex, method, path, body);
                } else if (path.startsWith("/notify")) {
                    notify(ex, method, path, body);
                } else {
                    json(ex, 404, error("not found"));
                }
            }
        } catch (Exception e) {
            json(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void users(HttpExchange ex, String name, byte[] body) throws IOException {
        Map<String, String> f = name.equals("upload.php") ? new HashMap<>() : form(body);
        switch (name) {
            case "upload.php": {
                Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                String key = text(parts.get("key"));
                String backupName = text(parts.get("backup_name"));
                byte[] file = parts.get("setfile");
                if (key == null || key.isEmpty() || backupName == null || file == null) {
                    json(ex, 200, error("missing key, backup_name or setfile"));
                    return;
                }
                putBackup(key, backupName, file);
                json(ex, 200, ok("backup uploaded", "پشتیبان ذخیره شد"));
                return;
            }
            case "get_backups_list.php": {
                String key = f.get("key");
                if (key == null || key.isEmpty()) {
                    json(ex, 200, error("missing key"));
                    return;
                }
                JsonObject r = ok("backups list", "فهرست پشتیبان ها");
                JsonArray a = new JsonArray();
                for (Backup b : backups(key))
                    a.add(b.name);
                r.add("backups", a);
                json(ex, 200, r);
                return;
            }
            case "get_backup.php": {
                Backup b = backupAt(f.get("key"), f.get("id"));
                if (b == null) {
                    json(ex, 404, error("no such backup"));
                    return;
                }
                send(ex, 200, "text/xml; charset=utf-8", b.content);
                return;
            }
            case "delete.php": {
                Backup b = backupAt(f.get("key"), f.get("id"));
                if (b == null) {
                    json(ex, 200, error("no such backup"));
                    return;
                }
                backups.get(f.get("key")).remove(b);
                json(ex, 200, ok("backup deleted", "پشتیبان حذف شد"));
                return;
            }
            case "share.php": {
                Backup b = backupAt(f.get("key"), f.get("id"));
                String partner = f.get("partner");
                if (b == null || partner == null || partner.isEmpty()) {
                    json(ex, 200, error("no such backup or partner"));
                    return;
                }
                putBackup(partnerKey(partner), b.name, b.content);
                json(ex, 200, ok("backup shared", "پشتیبان به اشتراک گذاشته شد"));
                return;
            }
            case "request_sms.php":
            case "request_email.php": {
                String mobile = f.getOrDefault("mobile", "");
                String email = f.getOrDefault("email", "");
                if (mobile.isEmpty() && email.isEmpty()) {
                    json(ex, 200, error("mobile or email needed"));
                    return;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                JsonObject profile = new JsonObject();
                profile.addProperty("name", f.getOrDefault("name", ""));
                profile.addProperty("email", email);
                profile.addProperty("mobile", mobile);
                pendingOtps.put(code, profile);
                pendingIds.put(code, name.equals("request_email.php") ? email : mobile);
                // No SMS or e-mail goes out here, unlike the real OTP service, whose SMS
                // SmsReceiver reads; the code is only kept in lastOtp, for lastOtp() and
                // lastOtpMessage() to hand to tests.
                lastOtp = code;
                json(ex, 200, ok("code sent", "کد تایید ارسال شد"));
                return;
            }
            case "verify_otp.php": {
                String otp = f.get("otp");
                JsonObject profile = otp == null ? null : pendingOtps.remove(otp);
                if (profile == null) {
                    json(ex, 200, error("wrong code"));
                    return;
                }
                String id = pendingIds.remove(otp);
                JsonObject known = profilesByMobile.get(id);
                String apiKey = known != null ? known.get("apikey").getAsString() : newApiKey();
                profile.addProperty("apikey", apiKey);
                profilesByMobile.put(id, profile);
                lastApiKey = apiKey;
                JsonObject r = ok("signed in", "ورود انجام شد");
                r.add("profile", profile);
                json(ex, 200, r);
                return;
            }
            default:
                json(ex, 404, error("not found"));
        }
    }

    private void apps(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (method.equals("POST")) {
            JsonObject app = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String id = app.has("fcm_id") && !app.get("fcm_id").isJsonNull() ? app.get("fcm_id").getAsString() : "";
            apps.put(id, app);
            json(ex, 200, app);
            return;
        }
        String id = decode(path.substring("/apps".length()).replaceAll("^/+|/+$", ""));
        JsonObject app = apps.get(id);
        if (app == null)
            json(ex, 404, error("not found"));
        else
            json(ex, 200, app);
    }

    private void notify(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (method.equals("POST")) {
            JsonObject n = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            notifications.put(str(n, "serial_number") + "|" + str(n, "user_key"), n);
            json(ex, 200, n);
            return;
        }
        Map<String, String> q = form(raw(ex.getRequestURI().getRawQuery()));
        JsonObject n = notifications.get(q.getOrDefault("sn", "") + "|" + q.getOrDefault("user_key", ""));
        if (n == null) {
            json(ex, 404, error("not found"));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("selected_inputs", n.has("selected_inputs") ? n.get("selected_inputs").getAsInt() : 0);
        r.addProperty("input_names", n.has("input_names") ? n.get("input_names").getAsString() : "[]");
        r.addProperty("enable_push", n.has("enable_push") && n.get("enable_push").getAsBoolean());
        r.addProperty("enable_sms", n.has("enable_sms") && n.get("enable_sms").getAsBoolean());
        json(ex, 200, r);
    }

    // ------------------------------------------------------------------ helpers

    private Backup backupAt(String key, String id) {
        if (key == null || id == null)
            return null;
        List<Backup> l = backups.get(key);
        try {
            int i = Integer.parseInt(id.trim());
            return l != null && i >= 0 && i < l.size() ? l.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String partnerKey(String partner) {
        for (JsonObject p : profilesByMobile.values()) {
            if (partner.equals(str(p, "mobile")) || partner.equals(str(p, "email")) || partner.equals(str(p, "apikey")))
                return str(p, "apikey");
        }
        return partner;
    }

    private String newApiKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static JsonObject ok(String message, String messageFa) {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("message", message);
        o.addProperty("message-fa", messageFa);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("message", message);
        o.addProperty("message-fa", "خطا: " + message);
        return o;
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static byte[] raw(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** application/x-www-form-urlencoded (also a query string). */
    private static Map<String, String> form(byte[] body) {
        Map<String, String> m = new HashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** multipart/form-data: part name -> content bytes. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary="))
            return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0)
            boundary = boundary.substring(0, semi);
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start))
                break;
            int next = s.indexOf(delim, start);
            if (next < 0)
                break;
            String part = s.substring(start, next);
            if (part.startsWith("\r\n"))
                part = part.substring(2);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n"))
                    content = content.substring(0, content.length() - 2);
                int ni = headers.indexOf("name=\"");
                if (ni >= 0) {
                    int ne = headers.indexOf('"', ni + 6);
                    parts.put(headers.substring(ni + 6, ne), content.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            pos = next;
        }
        return parts;
    }

    /** Runs the services on 127.0.0.1:443 (or the port given) until killed; prints each OTP. */
    public static void main(String[] args) throws Exception {
        WebServices w = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("web services on 127.0.0.1:" + (args.length > 0 ? args[0] : "443"));
        String shown = null;
        while (true) {
            Thread.sleep(500);
            String otp = w.lastOtp();
            if (otp != null && !otp.equals(shown)) {
                System.out.println("OTP: " + otp);
                shown = otp;
            }
        }
    }
}
