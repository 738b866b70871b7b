// A stand-in replacement of the app's web service (api.example and tracking.example), which cannot be had.
// It speaks the wire protocol that the app's requests (ro.ixmetec.android.network) imply and keeps its state in memory.
package webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves http on port 80 and https on port 443 of the loopback address that api.example resolves to (the hosts file), with the same handler: the API at
 * /ws/&lt;Name&gt; and /app/ws/&lt;Name&gt;, and the tracking post at /register/register/:client-app/.
 * The https key pair is read from the PKCS12 key store named by the system property
 * {@code webservice.keystore} (password "changeit"). Every call answers HTTP 200 with the JSON
 * envelope {status, message, data}; failures are {@code status:"error"} with a Romanian message.
 */
public final class WebService {

    private static final String[] PROFILE = {"menstruation_last_date", "menstruation_period", "menstruation_duration",
        "menstruation_alert", "hygiene_alert", "appointment_alert", "treatment_alert"};
    /** The record kinds of SyncProfile and the keys stored and sent for each; nothing else is kept. */
    private static final Map<String, String[]> FIELDS = Map.of(
        "appointments", new String[] {"id", "name", "date", "comments"},
        "calendar", new String[] {"id", "date", "mood", "menstrual_flow", "sexual_contact"},
        "consultations", new String[] {"id", "name", "date", "symptoms", "clinic", "doctor", "comments"},
        "investigations", new String[] {"id", "name", "date", "text"},
        "treatments", new String[] {"id", "name", "date", "daily_quantity", "periodicity", "duration", "notification", "start"});
    private static final String PARENT = "consultation_id";
    private static final Pattern API_PATH = Pattern.compile("(?:/app)?/ws/(\\w+)/?");
    private static final String CONTENT = "webservice/content.json";

    private static WebService running;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final TreeMap<Integer, Account> accounts = new TreeMap<>();
    private final List<Map<String, String>> trackingPosts = new ArrayList<>();
    private final JsonArray advices = new JsonArray();
    private final String disclaimer;
    private final String info;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "webservice");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;

    private static final class Account {
        final int id;
        final String email;
        final long created = System.currentTimeMillis();
        String password;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, Map<Integer, JsonObject>> records = new HashMap<>();

        Account(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        Map<Integer, JsonObject> table(String kind) {
            return records.computeIfAbsent(kind, k -> new TreeMap<>());
        }
    }

    /** Starts the service once per JVM and returns the running instance. */
    public static synchronized WebService start() {
        if (running == null) {
            try {
                running = new WebService();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("The web service did not start: " + e, e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Web service listening on api.example:80 (http) and api.example:443 (https)");
        Thread.currentThread().join();
    }

    private WebService() throws IOException, GeneralSecurityException {
        JsonObject content = loadContent();
        int id = 1;
        for (JsonElement c : content.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            int order = 1;
            for (JsonElement text : category.getAsJsonArray("advices")) {
                JsonObject advice = new JsonObject();
                advice.addProperty("id", id++);
                advice.addProperty("name", category.get("name").getAsString());
                advice.addProperty("category", category.get("id").getAsInt());
                advice.addProperty("text", base64(text.getAsString()));
                advice.addProperty("order", order++);
                advice.addProperty("is_deleted", 0);
                advices.add(advice);
            }
        }
        disclaimer = base64(content.get("disclaimer").getAsString());
        info = base64(content.get("info").getAsString());

        String keyStorePath = System.getProperty("webservice.keystore");
        if (keyStorePath == null) {
            throw new IllegalStateException("Set -Dwebservice.keystore to the PKCS12 key store of api.example");
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        try {
            // The address that the hosts file gives api.example (a loopback address of this machine).
            InetAddress address = InetAddress.getByName("api.example");
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        } catch (IOException e) {
            if (http != null) {
                http.stop(0);
            }
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    /** Reads the texts from stubs/data in the working directory (the project's root). */
    private static JsonObject loadContent() throws IOException {
        InputStream in = Files.newInputStream(Path.of("stubs/data", CONTENT));
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public synchronized Integer userId(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.id;
    }

    /** The account's current PIN: the one chosen, changed, or set by RecoverPassword (no mail is sent). */
    public synchronized String password(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.password;
    }

    /** The stored profile: the seven fields GetUser answers, as strings. */
    public synchronized Map<String, String> profile(String email) {
        Account a = byEmail(email);
        return a == null ? null : new LinkedHashMap<>(a.profile);
    }

    /**
     * The stored records of one kind (appointments, calendar, consultations, treatments,
     * investigations) in id order. Treatments and investigations carry consultation_id when known.
     */
    public synchronized List<JsonObject> records(String email, String kind) {
        Account a = byEmail(email);
        List<JsonObject> out = new ArrayList<>();
        if (a != null) {
            a.table(kind).values().forEach(r -> out.add(r.deepCopy()));
        }
        return out;
    }

    /** The form fields of every tracking post, oldest first. */
    public synchronized List<Map<String, String>> trackingPosts() {
        List<Map<String, String>> out = new ArrayList<>();
        trackingPosts.forEach(p -> out.add(new LinkedHashMap<>(p)));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String path = ex.getRequestURI().getPath();
            Matcher api = API_PATH.matcher(path);
            if (path.startsWith("/register/register/")) {
                synchronized (this) {
                    trackingPosts.add(params);
                }
                reply(ex, 200, "text/plain; charset=utf-8", "OK");
            } else if (api.matches()) {
                JsonObject answer = call(api.group(1), params);
                if (answer == null) {
                    reply(ex, 404, "text/plain; charset=utf-8", "Not found");
                } else {
                    reply(ex, 200, "application/json; charset=utf-8", ascii(gson.toJson(answer)));
                }
            } else {
                reply(ex, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=utf-8", "Server error");
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject call(String name, Map<String, String> p) {
        switch (name) {
            case "CheckEmailAvailability": return checkEmailAvailability(p);
            case "CreateProfile": return createProfile(p);
            case "AuthenticateUser": return authenticateUser(p);
            case "GetUser": return getUser(p);
            case "UpdateProfile": return updateProfile(p);
            case "RecoverPassword": return recoverPassword(p);
            case "ChangePassword": return changePassword(p);
            case "SyncProfile": return syncProfile(p);
            default: return null;
        }
    }

    private JsonObject checkEmailAvailability(Map<String, String> p) {
        String email = normal(p.get("email"));
        if (email.isEmpty()) {
            return error("Adresa de email lipsește");
        }
        return byEmail(email) == null ? success("Email disponibil", null) : error("Adresa de email este deja folosită");
    }

    private JsonObject createProfile(Map<String, String> p) {
        String email = normal(p.get("email"));
        String password = p.getOrDefault("password", "");
        String date = p.getOrDefault("menstruation_last_date", "").trim();
        if (!email.contains("@") || password.isEmpty() || date.isEmpty()
                || !isInt(p.get("menstruation_period")) || !isInt(p.get("menstruation_duration"))) {
            return error("Datele contului sunt incomplete");
        }
        Account old = byEmail(email);
        if (old != null) {
            // A Volley retry of the same registration gets the account the first attempt made.
            if (old.password.equals(password) && System.currentTimeMillis() - old.created < 60_000) {
                return success("Cont creat", userIdData(old));
            }
            return error("Există deja un cont cu această adresă de email");
        }
        int id = accounts.isEmpty() ? 1 : accounts.lastKey() + 1;
        Account a = new Account(id, email, password);
        a.profile.put("menstruation_last_date", date);
        for (String key : PROFILE) {
            if (!key.equals("menstruation_last_date")) {
                // The alerts are on unless the request says otherwise.
                a.profile.put(key, isInt(p.get(key)) ? String.valueOf(Integer.parseInt(p.get(key).trim())) : "1");
            }
        }
        accounts.put(id, a);
        return success("Cont creat", userIdData(a));
    }

    private JsonObject authenticateUser(Map<String, String> p) {
        Account a = byEmail(p.get("email"));
        if (a == null || !a.password.equals(p.get("password"))) {
            return error("Email sau parolă greșită");
        }
        return success("", userIdData(a));
    }

    private JsonObject getUser(Map<String, String> p) {
        Account a = byId(p.get("user_id"));
        if (a == null) {
            return error("Utilizator necunoscut");
        }
        return success("", gson.toJsonTree(a.profile));
    }

    private JsonObject updateProfile(Map<String, String> p) {
        Account a = byId(p.get("user_id"));
        if (a == null) {
            return error("Utilizator necunoscut");
        }
        String date = p.getOrDefault("menstruation_last_date", "").trim();
        // The app sends "" or "null" when it has no date; storing either would break GetUser.
        if (!date.isEmpty() && !date.equals("null")) {
            a.profile.put("menstruation_last_date", date);
        }
        for (String key : PROFILE) {
            if (!key.equals("menstruation_last_date") && isInt(p.get(key))) {
                a.profile.put(key, String.valueOf(Integer.parseInt(p.get(key).trim())));
            }
        }
        return success("Profil actualizat", null);
    }

    private JsonObject recoverPassword(Map<String, String> p) {
        Account a = byEmail(p.get("email"));
        if (a == null) {
            return error("Nu există niciun cont cu această adresă");
        }
        a.password = String.format(Locale.US, "%04d", random.nextInt(10_000));
        return success("Parola nouă a fost trimisă pe email", null);
    }

    private JsonObject changePassword(Map<String, String> p) {
        Account a = byId(p.get("user_id"));
        if (a == null) {
            return error("Utilizator necunoscut");
        }
        String oldPassword = p.get("old_password");
        String newPassword = p.getOrDefault("new_password", "");
        if (!a.password.equals(oldPassword)) {
            return error("Parola veche este incorectă");
        }
        if (newPassword.isEmpty()) {
            return error("Parola nouă lipsește");
        }
        a.password = newPassword;
        return success("Parola a fost schimbată", null);
    }

    /**
     * Stores the uploaded records (nested children under their consultation), then applies the
     * deletions, then answers with every live record of the user and the advices and texts.
     * Each step is idempotent, so a Volley retry changes nothing more.
     */
    private JsonObject syncProfile(Map<String, String> p) {
        Account a = byId(p.get("user_id"));
        if (a == null) {
            return error("Utilizator necunoscut");
        }
        Map<String, JsonArray> adds = new HashMap<>();
        try {
            for (String kind : FIELDS.keySet()) {
                String value = p.get("add_" + kind);
                adds.put(kind, value == null || value.isBlank() ? new JsonArray() : JsonParser.parseString(value).getAsJsonArray());
            }
        } catch (JsonParseException | IllegalStateException e) {
            return error("Date de sincronizare invalide");
        }
        for (JsonElement e : adds.get("consultations")) {
            Integer id = upsert(a, "consultations", e, null);
            if (id != null) {
                for (String child : new String[] {"treatments", "investigations"}) {
                    JsonElement nested = e.getAsJsonObject().get(child);
                    if (nested != null && nested.isJsonArray()) {
                        nested.getAsJsonArray().forEach(c -> upsert(a, child, c, id));
                    }
                }
            }
        }
        for (String kind : new String[] {"treatments", "investigations", "appointments", "calendar"}) {
            adds.get(kind).forEach(e -> upsert(a, kind, e, null));
        }
        for (String kind : FIELDS.keySet()) {
            for (int id : ids(p.get("delete_" + kind))) {
                a.table(kind).remove(id);
                if (kind.equals("consultations")) {
                    a.table("treatments").values().removeIf(c -> isChildOf(c, id));
                    a.table("investigations").values().removeIf(c -> isChildOf(c, id));
                }
            }
        }

        JsonObject data = new JsonObject();
        data.add("advices", advices.deepCopy());
        data.add("appointments", render(a.table("appointments").values(), "appointments"));
        data.add("calendar", render(a.table("calendar").values(), "calendar"));
        JsonArray consultations = new JsonArray();
        for (JsonObject c : a.table("consultations").values()) {
            JsonObject out = pick(c, FIELDS.get("consultations"));
            int id = c.get("id").getAsInt();
            for (String child : new String[] {"investigations", "treatments"}) {
                out.add(child, render(a.table(child).values().stream().filter(r -> isChildOf(r, id)).toList(), child));
            }
            consultations.add(out);
        }
        data.add("consultations", consultations);
        data.addProperty("disclaimer", disclaimer);
        data.addProperty("info", info);
        data.addProperty("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return success("", data);
    }

    /** Stores the item's known fields under (user, kind, id); a child keeps its consultation unless one is given. */
    private Integer upsert(Account a, String kind, JsonElement item, Integer parent) {
        if (!item.isJsonObject()) {
            return null;
        }
        Integer id = intOf(item.getAsJsonObject().get("id"));
        if (id == null) {
            return null;
        }
        JsonObject record = pick(item.getAsJsonObject(), FIELDS.get(kind));
        JsonObject old = a.table(kind).get(id);
        if (parent == null && old != null && old.has(PARENT)) {
            parent = old.get(PARENT).getAsInt();
        }
        if (parent != null) {
            record.addProperty(PARENT, parent);
        }
        a.table(kind).put(id, record);
        return id;
    }

    private static JsonArray render(Iterable<JsonObject> records, String kind) {
        JsonArray out = new JsonArray();
        records.forEach(r -> out.add(pick(r, FIELDS.get(kind))));
        return out;
    }

    private static JsonObject pick(JsonObject from, String[] keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            JsonElement value = from.get(key);
            if (value != null && !(value instanceof JsonNull)) {
                out.add(key, value.deepCopy());
            }
        }
        return out;
    }

    private static boolean isChildOf(JsonObject record, int consultationId) {
        return record.has(PARENT) && record.get(PARENT).getAsInt() == consultationId;
    }

    /** Parses a delete list such as "{3,7}"; blanks and bad ids are skipped. */
    private static List<Integer> ids(String list) {
        List<Integer> out = new ArrayList<>();
        if (list != null) {
            for (String s : list.replace("{", "").replace("}", "").split(",")) {
                if (isInt(s)) {
                    out.add(Integer.parseInt(s.trim()));
                }
            }
        }
        return out;
    }

    private static Integer intOf(JsonElement e) {
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean isInt(String s) {
        return s != null && s.trim().matches("-?\\d{1,9}");
    }

    private static String normal(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private Account byEmail(String email) {
        String key = normal(email);
        return accounts.values().stream().filter(a -> a.email.equals(key)).findFirst().orElse(null);
    }

    private Account byId(String id) {
        return isInt(id) ? accounts.get(Integer.parseInt(id.trim())) : null;
    }

    private static JsonObject userIdData(Account a) {
        JsonObject data = new JsonObject();
        data.addProperty("user_id", a.id);
        return data;
    }

    private static JsonObject success(String message, JsonElement data) {
        return envelope("success", message, data);
    }

    private static JsonObject error(String message) {
        return envelope("error", message, null);
    }

    private static JsonObject envelope(String status, String message, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", message);
        out.add("data", data == null ? JsonNull.INSTANCE : data);
        return out;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Escapes non-ASCII characters as \\uXXXX, so the answer reads right whatever charset the client assumes. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            out.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                into.put(key, value);
            }
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
