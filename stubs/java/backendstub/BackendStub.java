/*
 * Stand-in for the app's backend, which can't be had: the app server (/mobile/v3/*, /api/v1/*), the
 * trip-data proxy (/upload), the log upload (/VTrack/log), S3 (path-style /<bucket>/<key>) and the reward
 * brands' pictures (/images/*, from images/ beside the data file), all on 127.0.0.1 with in-memory state.
 * Started by tests (BackendStub.start(port)) or by main(port [dataFile]).
 */
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class BackendStub {
    public static final int DEFAULT_PORT = 18080;

    /** Request as the handlers see it. */
    static class Req {
        String method, path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body;

        JsonObject json() {
            if (body == null || body.length == 0) return new JsonObject();
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Error reply in the app server's error body. */
    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A user's server-side state; profile keys are the snake_case names of the code's Profile. */
    public static class User {
        public final String userId;
        public final long shortUserId;
        public JsonObject profile = new JsonObject();
        public String pin;
        public String handleSuffix = "TRIAL";
        public String customerMode = "TRIAL_USER";
        public boolean registered;
        public final List<JsonObject> vehicles = new ArrayList<>();
        public final Map<String, JsonObject> drives = new LinkedHashMap<>();
        public final Map<String, JsonObject> labels = new LinkedHashMap<>();
        public long processingSequence, labelSequence;
        public volatile float rewardsBalance;
        public final List<JsonObject> rewardClaims = new ArrayList<>();
        public JsonArray badges = new JsonArray(), streaks = new JsonArray(), scoreHistory = new JsonArray();
        public JsonArray standbyTime = new JsonArray();
        public final List<String> friends = new ArrayList<>();
        public final Map<String, byte[]> uploads = new LinkedHashMap<>();
        public byte[] photo;
        /** Drivers on one insurance policy share the same list. */
        public List<User> policy;

        User(String userId, long shortUserId) {
            this.userId = userId;
            this.shortUserId = shortUserId;
        }
    }

    private final HttpServer server;
    private static final Gson PLAIN = new Gson();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> awsKeys = new HashMap<>();
    private final Map<String, JsonObject> tags = new HashMap<>();
    private final Map<String, String> config = new TreeMap<>();
    private final Map<String, JsonElement> documents = new HashMap<>();
    private final Map<String, byte[]> s3 = new TreeMap<>();
    private final Map<String, String> invites = new HashMap<>();
    /** Family groups: id -> {id, name, group_type, join_code, members:[userId]}. */
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    public final List<JsonObject> supportEmails = new CopyOnWriteArrayList<>();
    public final List<JsonObject> invitations = new CopyOnWriteArrayList<>();
    public final List<JsonObject> impactAlerts = new CopyOnWriteArrayList<>();
    public final List<JsonObject> liveTracking = new CopyOnWriteArrayList<>();
    /** The headers of the last request to each path. */
    public final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();
    public final List<JsonObject> tagConnections = new CopyOnWriteArrayList<>();
    /** Beacon sightings (svr_alert) the phones reported. */
    public final List<JsonObject> svrAlerts = new CopyOnWriteArrayList<>();
    /** Firmware offered to tags on register_tag_connection: firmware_version and firmware_image (base64), or null. */
    public volatile JsonObject tagFirmware;
    public final Map<String, byte[]> logs = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, JsonObject> deviceSettings = Collections.synchronizedMap(new HashMap<>());
    private JsonArray tips = new JsonArray(), rewardsSpec = new JsonArray();
    private int trialDays = 30;
    private Path images;
    private long nextShortUserId = 1001, nextVehicleId = 501;

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        config.put("proxy_server_base_url", "{base}");
        config.put("remote_logging_base_url", "{base}");
        config.put("s3_endpoint", "{base}");
        routes();
    }

    /** Port 0 picks a free port; baseUrl() tells which. */
    public static BackendStub start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts the stand-in, first loading the data file (users, drives, config…) if one is given. */
    public static BackendStub start(int port, Path dataFile) throws IOException {
        BackendStub stub = new BackendStub(port);
        if (dataFile != null) stub.load(dataFile);
        stub.server.start();
        System.out.println("backend stand-in listening on " + stub.baseUrl());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, args.length > 1 ? Paths.get(args[1]) : null);
    }

    // ---- for tests ----

    /** The PIN last issued by login_step1 for an email or mobile number, or null. */
    public synchronized String lastPin(String identifier) {
        User u = find(identifier);
        return u == null ? null : u.pin;
    }

    /** Creates a registered user (email and/or mobile) and returns its state. */
    public synchronized User addUser(String email, String mobile, String firstName) {
        User u = newUser();
        putString(u.profile, "email", email);
        putString(u.profile, "mobile", mobile);
        putString(u.profile, "first_name", firstName);
        u.handleSuffix = null;
        u.customerMode = "CLIENT_USER";
        u.registered = true;
        return u;
    }

    public synchronized User user(String identifier) {
        return find(identifier);
    }

    /** Ends every session of the user, as the server does when it signs the user out. */
    public synchronized void endSessions(User u) {
        sessions.values().removeIf(s -> s == u);
    }

    /** Seeds a drive (ProcessedTripSummary fields, snake_case) for the user; missing fields are filled in. */
    public synchronized JsonObject addDrive(String identifier, JsonObject drive) {
        User u = find(identifier);
        if (u == null) throw new IllegalArgumentException("unknown user " + identifier);
        return storeDrive(u, drive);
    }

    /** Stores a document that /api/v1 GETs read, e.g. "/api/v1/driving_plans/". */
    public synchronized void putDocument(String path, JsonElement body) {
        documents.put(path, body);
    }

    /** The stored document at the path (what the app POSTed or PUT there), or null. */
    public synchronized JsonElement storedDocument(String path) {
        return documents.get(path);
    }

    public synchronized void setConfig(String key, String value) {
        config.put(key, value);
    }

    /** Stores an S3 object, e.g. a drive's results at cmt-<aws_token>-mobile-results/<userId>/<driveId>.gz. */
    public synchronized void putS3(String bucket, String key, byte[] data) {
        s3.put(bucket + "/" + key, data);
    }

    public synchronized Map<String, byte[]> s3Objects() {
        return new TreeMap<>(s3);
    }

    /** Puts the users (the policy holder first) on one insurance policy. */
    public synchronized void addPolicy(User... drivers) {
        List<User> policy = new ArrayList<>(Arrays.asList(drivers));
        for (User u : drivers) u.policy = policy;
    }

    /** A driver on the policy who has not joined the app (not registered), known by name and maybe mobile. */
    public synchronized User addPolicyDriver(String firstName, String lastName, String mobile) {
        User u = newUser();
        putString(u.profile, "first_name", firstName);
        putString(u.profile, "last_name", lastName);
        putString(u.profile, "mobile", mobile);
        u.handleSuffix = null;
        return u;
    }

    /** A tag the server knows as made for the given company (a tag it first meets gets the first id of tag_company_id_csv). */
    public synchronized void addTag(String mac, int companyId) {
        tag(mac).addProperty("tag_company_id", companyId);
    }

    /** Stores content served at a path, e.g. /mobile/v3/get_user_mobile_config or get_marketing_materials. */
    public synchronized void setDocument(String path, JsonElement content) {
        documents.put(path, content);
    }

    /** A family created by the user, as another phone would; returns its join code. */
    public synchronized String createFamily(String identifier) {
        return str(createGroup(find(identifier), new JsonObject()), "join_code");
    }

    /** An invitation from the user, as invite_friends makes; returns its code. */
    public synchronized String inviteCode(String fromIdentifier) {
        String code = hex(4);
        invites.put(code, find(fromIdentifier).userId);
        return code;
    }

    public synchronized List<JsonObject> groups() {
        return new ArrayList<>(groups.values());
    }

    // ---- data ----

    /** Loads {"config":{}, "trial_days":n, "tips":[], "rewards_spec":[], "documents":{path:json}, "users":[…]}. */
    public synchronized void load(Path file) throws IOException {
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        if (d.has("config")) for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("config").entrySet())
            config.put(e.getKey(), e.getValue().getAsString());
        if (d.has("trial_days")) trialDays = d.get("trial_days").getAsInt();
        if (d.has("tips")) tips = d.getAsJsonArray("tips");
        if (d.has("rewards_spec")) rewardsSpec = d.getAsJsonArray("rewards_spec");
        images = file.resolveSibling("images");
        if (d.has("documents")) for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("documents").entrySet())
            documents.put(e.getKey(), e.getValue());
        if (!d.has("users")) return;
        for (JsonElement el : d.getAsJsonArray("users")) {
            JsonObject o = el.getAsJsonObject();
            JsonObject p = o.getAsJsonObject("profile");
            User u = addUser(str(p, "email"), str(p, "mobile"), str(p, "first_name"));
            for (Map.Entry<String, JsonElement> e : p.entrySet()) u.profile.add(e.getKey(), e.getValue());
            u.profile.addProperty("short_user_id", u.shortUserId);
            if (o.has("handle_suffix")) u.handleSuffix = str(o, "handle_suffix");
            if (o.has("customer_mode")) u.customerMode = str(o, "customer_mode");
            if (o.has("rewards_balance")) u.rewardsBalance = o.get("rewards_balance").getAsFloat();
            if (o.has("badges")) u.badges = o.getAsJsonArray("badges");
            if (o.has("streaks")) u.streaks = o.getAsJsonArray("streaks");
            if (o.has("score_history")) u.scoreHistory = o.getAsJsonArray("score_history");
            if (o.has("standby_time")) u.standbyTime = o.getAsJsonArray("standby_time");
            if (o.has("vehicles")) for (JsonElement v : o.getAsJsonArray("vehicles")) addVehicle(u, v.getAsJsonObject());
            if (o.has("drives")) for (JsonElement v : o.getAsJsonArray("drives")) storeDrive(u, v.getAsJsonObject());
        }
    }

    private User newUser() {
        User u = new User(UUID.randomUUID().toString(), nextShortUserId++);
        u.profile.addProperty("short_user_id", u.shortUserId);
        u.profile.addProperty("registration_date", iso(new Date()));
        users.put(u.userId, u);
        return u;
    }

    private User find(String identifier) {
        if (identifier == null) return null;
        for (User u : users.values()) {
            if (identifier.equalsIgnoreCase(str(u.profile, "email")) || sameMobile(identifier, str(u.profile, "mobile")))
                return u;
        }
        return null;
    }

    private static boolean sameMobile(String a, String b) {
        if (b == null) return false;
        String x = a.replaceAll("[^0-9]", ""), y = b.replaceAll("[^0-9]", "");
        return !x.isEmpty() && (x.equals(y) || x.endsWith(y) && y.length() >= 10 || y.endsWith(x) && x.length() >= 10);
    }

    private JsonObject storeDrive(User u, JsonObject drive) {
        String id = str(drive, "drive_id");
        if (id == null) id = UUID.randomUUID().toString();
        drive.addProperty("drive_id", id);
        long now = System.currentTimeMillis();
        if (!drive.has("start")) drive.add("start", position(now - 1800000L));
        if (!drive.has("end")) drive.add("end", position(now));
        if (!drive.has("trip_state")) drive.addProperty("trip_state", "COMPLETE");
        if (!drive.has("tz")) drive.addProperty("tz", "UTC");
        drive.addProperty("processing_sequence", ++u.processingSequence);
        u.drives.put(id, drive);
        return drive;
    }

    private static JsonObject position(long ts) {
        return obj("ts", iso(new Date(ts)), "lat", 0, "lon", 0);
    }

    private JsonObject addVehicle(User u, JsonObject v) {
        long id = nextVehicleId++;
        v.addProperty("short_vehicle_id", id);
        if (str(v, "vehicle_id") == null) v.addProperty("vehicle_id", "V" + id);
        if (!v.has("primary_driver_short_user_id") || v.get("primary_driver_short_user_id").getAsLong() == 0)
            v.addProperty("primary_driver_short_user_id", u.shortUserId);
        u.vehicles.add(v);
        return v;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/"); // repeated slashes merged, as web servers do
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            r.query.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        lastHeaders.put(r.path, r.headers);
        r.body = ex.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(r.header("Content-Encoding")))
            r.body = new GZIPInputStream(new ByteArrayInputStream(r.body)).readAllBytes();
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            Object result;
            synchronized (this) {
                result = dispatch(r, ex);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "application/octet-stream";
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "application/xml";
            } else {
                out = gson.toJson(result == null ? new JsonObject() : (JsonElement) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = gson.toJson(f.code == null ? obj("detail", f.getMessage()) : obj("error_code", f.code, "error_message", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // a body or query the handlers can't read (bad JSON, a missing field)
            status = 400;
            out = gson.toJson(obj("error_code", "INTERNAL_ERROR", "error_message", "bad request: " + e)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = gson.toJson(obj("error_code", "INTERNAL_ERROR", "error_message", e.toString())).getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("X-Cmt-Timestamp", Long.toString(System.currentTimeMillis()));
        boolean head = "HEAD".equals(r.method);
        ex.sendResponseHeaders(status, head ? -1 : out.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private Object dispatch(Req r, HttpExchange ex) throws Exception {
        Handler h = routes.get(r.path.endsWith("/") && r.path.length() > 1 && r.path.startsWith("/mobile/")
                ? r.path.substring(0, r.path.length() - 1) : r.path);
        if (h != null) return h.handle(r);
        if (r.path.startsWith("/api/v1/")) return apiV1(r);
        if (r.path.startsWith("/images/")) {
            Path img = images == null ? null : images.resolve(Paths.get(r.path).getFileName().toString());
            if (img == null || !Files.isRegularFile(img)) throw new Fail(404, "RESULTS_NOT_FOUND", "no image " + r.path);
            return Files.readAllBytes(img);
        }
        if (r.path.startsWith("/mobile/")) throw new Fail(404, "RESULTS_NOT_FOUND", "no such endpoint " + r.path);
        return s3(r, ex);
    }

    private User auth(Req r) {
        String sid = r.header("X-Cmt-Session-id");
        User u = sid == null ? null : sessions.get(sid);
        if (u == null) throw new Fail(400, "NOT_AUTHORIZED", sid == null ? "missing session" : "unknown or stale session");
        return u;
    }

    private String newSession(User u) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, u);
        return sid;
    }

    /** Body of login_step2 / register: LoginRegisterResponse (gson names userID as user_i_d). */
    private JsonObject loginReply(User u) {
        return obj("user_i_d", u.userId, "session_id", newSession(u), "profile", u.profile);
    }

    private String identifier(JsonObject o) {
        String id = str(o, "email");
        return id != null ? id : str(o, "mobile");
    }

    private void routes() {
        route("login_step1", r -> {
            String id = identifier(r.json());
            User u = find(id);
            if (u == null) throw new Fail(404, "RESULTS_NOT_FOUND", "unknown user");
            u.pin = String.format("%04d", random.nextInt(10000));
            System.out.println("PIN for " + id + ": " + u.pin);
            return null;
        });
        route("login_step2", r -> {
            JsonObject b = r.json();
            User u = find(identifier(b));
            if (u == null) throw new Fail(404, "RESULTS_NOT_FOUND", "unknown user");
            if (u.pin == null || !u.pin.equals(str(b, "pin"))) throw new Fail(400, "NOT_AUTHORIZED", "invalid pin");
            u.pin = null;
            return loginReply(u);
        });
        route("preregister", r -> {
            JsonObject b = r.json();
            User u = find(identifier(b));
            if (u == null) u = createFrom(b);
            return obj("profile", u.profile, "handle_suffix", u.handleSuffix);
        });
        route("register", r -> {
            JsonObject b = r.json();
            User u = find(identifier(b));
            if (u != null && u.registered) throw new Fail(409, "INTERNAL_ERROR", "user already registered");
            if (u == null) u = createFrom(b);
            else merge(u.profile, b);
            u.registered = true;
            return loginReply(u);
        });
        route("get_profile", r -> auth(r).profile);
        route("update_profile", r -> {
            User u = auth(r);
            merge(u.profile, r.json());
            return u.profile;
        });
        route("update_profile_photo", r -> {
            User u = auth(r);
            String photo = str(r.json(), "photo");
            u.photo = photo == null || photo.isEmpty() ? null : Base64.getDecoder().decode(photo);
            String url = u.photo == null ? null : baseUrl() + "/profile_photo?user=" + u.shortUserId + "&v=" + md5(u.photo);
            if (url == null) u.profile.remove("photo_url");
            else u.profile.addProperty("photo_url", url);
            return obj("photoUrl", url);
        });
        routes.put("/profile_photo", r -> {
            byte[] photo = appUser(r.query.get("user")).photo;
            if (photo == null) throw new Fail(404, "RESULTS_NOT_FOUND", "no photo");
            return photo;
        });
        route("refresh_session", r -> {
            String sid = r.header("X-Cmt-Session-id");
            User u = sid == null ? null : sessions.get(sid);
            String code = str(r.json(), "auth_code");
            if (u == null) for (User c : users.values()) if (c.pin != null && c.pin.equals(code)) u = c;
            if (u == null || u.pin == null || !u.pin.equals(code)) throw new Fail(400, "NOT_AUTHORIZED", "invalid auth code");
            sessions.remove(sid);
            u.pin = null;
            return obj("session_id", newSession(u));
        });
        route("deauthorize_device", r -> {
            auth(r);
            sessions.remove(r.header("X-Cmt-Session-id"));
            return null;
        });
        route("get_time", r -> null);
        route("get_config", r -> {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : config.entrySet()) o.addProperty(e.getKey(), e.getValue().replace("{base}", baseUrl()));
            return o;
        });
        route("get_aws_tokens", r -> {
            String key = "AKIA" + hex(8).toUpperCase(Locale.ROOT);
            awsKeys.put(key, auth(r));
            return obj("access_key", key, "secret_key", hex(20), "session_token", hex(32),
                    "expiration", iso(new Date(System.currentTimeMillis() + 3600000L)));
        });
        route("notify_data_upload", r -> {
            User u = auth(r);
            for (String dataset : u.uploads.keySet()) {
                String id = dataset.contains(".") ? dataset.substring(0, dataset.indexOf('.')) : dataset;
                if (u.drives.containsKey(id)) continue;
                JsonObject d = obj("drive_id", id);
                if (id.matches("\\d{10,13}")) {
                    long ts = Long.parseLong(id) * (id.length() == 10 ? 1000 : 1);
                    d.add("start", position(ts));
                    d.add("end", position(ts));
                }
                storeDrive(u, d);
            }
            return null;
        });
        route("impact_alert", r -> {
            JsonObject b = r.json();
            b.addProperty("short_user_id", auth(r).shortUserId);
            impactAlerts.add(b);
            return null;
        });
        route("live_tracking", r -> {
            JsonObject b = r.json();
            b.addProperty("short_user_id", auth(r).shortUserId);
            liveTracking.add(b);
            return null;
        });
        route("get_drive_list", r -> {
            User u = auth(r);
            long since = num(r.query.get("processing_sequence"));
            JsonArray drives = new JsonArray();
            for (JsonObject d : u.drives.values()) if (d.get("processing_sequence").getAsLong() > since) drives.add(d);
            return obj("drives", drives, "processing_sequence", u.processingSequence);
        });
        route("get_drive_labels", r -> labelsReply(auth(r), num(r.query.get("label_sequence"))));
        route("set_drive_labels", r -> {
            User u = auth(r);
            long before = u.labelSequence;
            JsonArray in = r.json().getAsJsonArray("drive_labels");
            if (in != null) for (JsonElement e : in) {
                JsonObject l = e.getAsJsonObject();
                String id = str(l, "drive_id");
                if (!u.drives.containsKey(id)) throw new Fail(404, "RESULTS_NOT_FOUND", "unknown drive " + id);
                l.addProperty("label_sequence", ++u.labelSequence);
                u.labels.put(id, l);
            }
            return labelsReply(u, before);
        });
        route("get_user_summary", r -> {
            User u = auth(r);
            int scored = 0;
            double sum = 0;
            for (JsonObject d : u.drives.values()) if (d.has("score")) {
                scored++;
                sum += d.get("score").getAsDouble();
            }
            JsonObject m = obj("total_trips", u.drives.size(), "user_score_trips", scored);
            return obj("score", scored == 0 ? 0 : sum / scored, "trip_metrics", m, "customer_mode", u.customerMode, "competition_mode", false);
        });
        route("get_vehicles_v2", r -> {
            User u = auth(r);
            JsonArray list = new JsonArray();
            for (JsonObject v : u.vehicles) if (matches(v, r.query, "vehicle_id") && matches(v, r.query, "registration")) list.add(v);
            return obj("vehicles", list);
        });
        route("add_vehicle_v2", r -> {
            User u = auth(r);
            addVehicle(u, r.json());
            return vehiclesReply(u);
        });
        route("update_vehicle_v2", r -> {
            User u = auth(r);
            JsonObject v = r.json();
            JsonObject old = vehicle(u, v.get("short_vehicle_id").getAsLong());
            for (Map.Entry<String, JsonElement> e : v.entrySet()) old.add(e.getKey(), e.getValue());
            return vehiclesReply(u);
        });
        route("get_vehicles", r -> {
            User u = auth(r);
            JsonArray list = new JsonArray();
            for (JsonObject v : u.vehicles) {
                String m = str(v, "tag_mac_address");
                JsonObject t = m == null ? null : tags.get(m.toLowerCase(Locale.US));
                if (t == null) continue;
                JsonObject o = obj("tag_mac_address", str(v, "tag_mac_address"));
                for (String k : new String[]{"primary_session_key", "primary_session_key_hash", "secondary_session_key", "secondary_session_key_hash", "battery_level"})
                    if (t.has(k)) o.add(k, t.get(k));
                list.add(o);
            }
            return obj("vehicles", list);
        });
        route("get_tag_locations", r -> {
            // each tag's last location that live tracking posted
            JsonArray locations = new JsonArray();
            for (JsonObject v : auth(r).vehicles) {
                String mac = str(v, "tag_mac_address");
                JsonObject last = null;
                for (JsonObject t : liveTracking) if (mac != null && mac.equalsIgnoreCase(str(t, "tag_mac_address"))) last = t.getAsJsonObject("location");
                if (last != null) locations.add(obj("short_vehicle_id", v.get("short_vehicle_id"), "lat", last.get("lat"), "lon", last.get("lon"), "ts", last.get("epoch")));
            }
            return obj("locations", locations);
        });
        route("get_tags_link_state", r -> {
            User u = auth(r);
            JsonArray out = new JsonArray();
            JsonArray in = r.json().getAsJsonArray("tags");
            if (in != null) for (JsonElement e : in) {
                String mac = e.getAsString();
                User owner = tagOwner(mac);
                out.add(obj("tag_mac_address", mac, "can_link", owner == null || owner == u, "is_linked", owner != null,
                        "supports_beep", true, "supports_blink", true));
            }
            return obj("tags", out);
        });
        route("authorize_tag", r -> {
            User u = auth(r);
            // keys only for a tag not yet linked or linked to the user or a driver on the user's policy
            User owner = tagOwner(str(r.json(), "tag_mac_address"));
            if (owner != null && owner != u && (u.policy == null || !u.policy.contains(owner)))
                throw new Fail(409, "INTERNAL_ERROR", "TAG_ALREADY_IN_USE");
            JsonObject t = tag(str(r.json(), "tag_mac_address"));
            JsonObject o = keyReply(t, new JsonObject());
            // The two instructions that install the key on the tag: 0x02 + key[0..7], 0x03 + key[8..15].
            byte[] key = Base64.getDecoder().decode(str(t, "primary_session_key"));
            JsonArray ins = new JsonArray();
            for (int i = 0; i < 2; i++) {
                byte[] d = new byte[9];
                d[0] = (byte) (2 + i);
                System.arraycopy(key, 8 * i, d, 1, 8);
                ins.add(obj("characteristic", "auth", "data", Base64.getEncoder().encodeToString(d)));
            }
            o.add("instructions", ins);
            return o;
        });
        route("set_vehicle_tag_v2", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            String mac = str(b, "tag_mac_address");
            User owner = tagOwner(mac);
            if (owner != null && owner != u) throw new Fail(409, "INTERNAL_ERROR", "TAG_ALREADY_IN_USE");
            JsonObject v = vehicle(u, b.get("short_vehicle_id").getAsLong());
            if (mac == null) {
                // No tag: the vehicle's link is removed.
                v.remove("tag_mac_address");
                v.addProperty("tag_is_active", false);
                return obj("tag_mac_address", null, "instructions", new JsonArray());
            }
            for (JsonObject other : u.vehicles) if (mac.equals(str(other, "tag_mac_address"))) other.remove("tag_mac_address");
            v.addProperty("tag_mac_address", mac);
            v.addProperty("tag_link_date", iso(new Date()));
            v.addProperty("tag_is_active", true);
            tag(mac);
            // A tag that sent its challenge is activated by the instruction 0x10 + challenge.
            JsonArray ins = new JsonArray();
            String challenge = str(b, "challenge");
            if (challenge != null) {
                byte[] c = Base64.getDecoder().decode(challenge);
                byte[] d = new byte[1 + c.length];
                d[0] = 0x10;
                System.arraycopy(c, 0, d, 1, c.length);
                ins.add(obj("data", Base64.getEncoder().encodeToString(d)));
            }
            return obj("tag_mac_address", mac, "instructions", ins);
        });
        route("register_tag_connection", r -> {
            JsonObject b = r.json();
            b.addProperty("short_user_id", auth(r).shortUserId);
            tagConnections.add(b);
            JsonObject t = tag(str(b, "tag_mac_address"));
            JsonObject o = keyReply(t, obj("missing_log_chunks", new JsonArray()));
            // newer firmware is offered with its CRC-32 (little-endian), as the tag's OTA checks it
            JsonObject fw = tagFirmware;
            if (fw != null && !fw.get("firmware_version").equals(b.get("firmware_version"))) {
                byte[] img = Base64.getDecoder().decode(str(fw, "firmware_image"));
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(img);
                long c = crc.getValue();
                o.add("firmware_version", fw.get("firmware_version"));
                o.add("firmware_image", fw.get("firmware_image"));
                o.addProperty("firmware_crc", Base64.getEncoder().encodeToString(new byte[]{(byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24)}));
            }
            return o;
        });
        route("svr_alert", r -> {
            JsonObject b = r.json();
            b.addProperty("short_user_id", auth(r).shortUserId);
            svrAlerts.add(b);
            return null;
        });
        route("get_tag_company_id", r -> {
            auth(r);
            return obj("tag_company_id", tag(r.query.get("tag_mac_address")).get("tag_company_id"));
        });
        route("get_drive_recording_schedule", r -> obj("standby_time", auth(r).standbyTime));
        route("email_support", r -> {
            JsonObject b = r.json();
            User u = sessions.get(String.valueOf(r.header("X-Cmt-Session-id")));
            if (u != null) b.addProperty("short_user_id", u.shortUserId);
            b.addProperty("received", iso(new Date()));
            supportEmails.add(b);
            System.out.println("support email: " + b);
            return null;
        });
        route("invite_friends", r -> {
            User u = auth(r);
            JsonArray texts = new JsonArray();
            JsonArray to = r.json().getAsJsonArray("to");
            if (to != null) for (JsonElement e : to) {
                JsonObject inv = e.getAsJsonObject();
                String code = hex(4);
                invites.put(code, u.userId);
                inv.addProperty("invite_code", code);
                inv.addProperty("from_short_user_id", u.shortUserId);
                invitations.add(inv);
                if (str(inv, "mobile") != null) {
                    JsonObject t = obj("mobile", str(inv, "mobile"));
                    String from = str(u.profile, "first_name");
                    t.addProperty("text", (from == null ? "A friend" : from) + " invites you to drive safely together. Invite code: " + code);
                    texts.add(t);
                }
            }
            return obj("mobile_texts", texts);
        });
        route("accept_friend_invite", r -> {
            User u = auth(r);
            User from = users.get(invites.remove(str(r.json(), "invite_code")));
            if (from == null) throw new Fail(404, "RESULTS_NOT_FOUND", "unknown invite code");
            from.friends.add(u.userId);
            u.friends.add(from.userId);
            return null;
        });
        Handler balance = r -> balanceReply(auth(r));
        route("get_rewards_balance", balance);
        route("get_rewards_balance_v2", balance);
        route("claim_reward", r -> claim(auth(r), r.json(), "reward_id"));
        route("claim_reward_v2", r -> claim(auth(r), r.json(), "utid"));
        route("get_rewards_spec_v2", r -> {
            auth(r);
            return obj("brands", JsonParser.parseString(rewardsSpec.toString().replace("{base}", baseUrl())));
        });
        route("get_badges", r -> obj("badges", auth(r).badges));
        route("claim_badges", r -> {
            User u = auth(r);
            JsonArray ids = r.json().getAsJsonArray("badge_ids"), claimed = new JsonArray();
            for (JsonElement b : u.badges) {
                JsonObject badge = b.getAsJsonObject();
                if (ids != null && ids.contains(badge.get("id"))) {
                    badge.addProperty("claimed", true);
                    claimed.add(badge);
                }
            }
            return obj("badges", claimed);
        });
        route("get_tips", r -> {
            auth(r);
            return obj("tips", tips);
        });
        route("get_streaks", r -> obj("streaks", auth(r).streaks));
        route("get_score_history", r -> obj("scores", auth(r).scoreHistory));
        route("get_leaderboard", r -> leaderboard(auth(r), false));
        route("get_friend_leaderboard", r -> leaderboard(auth(r), true));
        route("get_marketing_materials", r -> document("/mobile/v3/get_marketing_materials"));
        route("get_mobile_config", r -> document("/mobile/v3/get_mobile_config"));
        route("get_user_mobile_config", r -> {
            auth(r);
            return document("/mobile/v3/get_user_mobile_config");
        });
        route("update_device_settings", r -> {
            JsonObject b = r.json();
            b.addProperty("short_user_id", auth(r).shortUserId);
            deviceSettings.put(String.valueOf(r.header("X-Cmt-Deviceid")), b);
            return null;
        });
        routes.put("/upload", this::proxyUpload);
        routes.put("/VTrack/log", r -> {
            logs.put(r.query.get("prefix") + "-" + r.query.get("timestamp") + "-" + r.header("X-Cmt-Deviceid"), r.body);
            return null;
        });
    }

    private void route(String name, Handler h) {
        routes.put("/mobile/v3/" + name, h);
    }

    private User createFrom(JsonObject b) {
        User u = newUser();
        merge(u.profile, b);
        Date now = new Date();
        u.profile.addProperty("start_recording_date", iso(now));
        if ("TRIAL".equals(u.handleSuffix))
            u.profile.addProperty("expiration_date", iso(new Date(now.getTime() + trialDays * 86400000L)));
        return u;
    }

    /** Profile update: explicit nulls clear a field; server-owned fields stay as stored. */
    private static void merge(JsonObject profile, JsonObject update) {
        for (Map.Entry<String, JsonElement> e : update.entrySet()) {
            String k = e.getKey();
            if (k.equals("short_user_id") || k.equals("expiration_date") || k.equals("start_recording_date")
                    || k.equals("registration_date") || k.equals("effective_date")) continue;
            if (e.getValue().isJsonNull()) profile.remove(k);
            else profile.add(k, e.getValue());
        }
    }

    private JsonObject labelsReply(User u, long since) {
        JsonArray list = new JsonArray();
        for (JsonObject l : u.labels.values()) if (l.get("label_sequence").getAsLong() > since) list.add(l);
        return obj("drive_labels", list, "label_sequence", u.labelSequence);
    }

    private static boolean matches(JsonObject v, Map<String, String> query, String key) {
        String want = query.get(key);
        String have = str(v, key);
        return want == null || have != null && have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
    }

    private JsonObject vehiclesReply(User u) {
        JsonArray list = new JsonArray();
        for (JsonObject v : u.vehicles) list.add(v);
        return obj("vehicles", list);
    }

    private JsonObject vehicle(User u, long shortVehicleId) {
        for (JsonObject v : u.vehicles) if (v.get("short_vehicle_id").getAsLong() == shortVehicleId) return v;
        throw new Fail(404, "RESULTS_NOT_FOUND", "unknown vehicle " + shortVehicleId);
    }

    private User tagOwner(String mac) {
        for (User u : users.values()) for (JsonObject v : u.vehicles) if (mac != null && mac.equalsIgnoreCase(str(v, "tag_mac_address"))) return u;
        return null;
    }

    /** A tag's server state; created with a fresh key pair on first use. */
    private JsonObject tag(String mac) {
        if (mac == null) throw new Fail(404, "RESULTS_NOT_FOUND", "UNKNOWN_TAG");
        mac = mac.toLowerCase(Locale.US);
        JsonObject t = tags.get(mac);
        if (t == null) {
            t = new JsonObject();
            rotateKey(t);
            rotateKey(t);
            String csv = config.get("tag_company_id_csv");
            t.addProperty("tag_company_id", csv == null || csv.isEmpty() ? 0 : Integer.parseInt(csv.split(",")[0].trim()));
            t.addProperty("battery_level", 100);
            tags.put(mac, t);
        }
        return t;
    }

    private void rotateKey(JsonObject t) {
        if (t.has("primary_session_key")) {
            t.add("secondary_session_key", t.get("primary_session_key"));
            t.add("secondary_session_key_hash", t.get("primary_session_key_hash"));
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        t.addProperty("primary_session_key", Base64.getEncoder().encodeToString(key));
        t.addProperty("primary_session_key_hash", Base64.getEncoder().encodeToString(sha256(key)));
    }

    private static JsonObject keyReply(JsonObject tag, JsonObject o) {
        o.add("session_key", tag.get("primary_session_key"));
        o.add("session_key_hash", tag.get("primary_session_key_hash"));
        o.add("instructions", new JsonArray());
        return o;
    }

    private static JsonObject balanceReply(User u) {
        return obj("balance", u.rewardsBalance, "ever_eligible", u.rewardsBalance > 0 || !u.rewardClaims.isEmpty());
    }

    private JsonObject claim(User u, JsonObject b, String idKey) {
        float amount = b.has("amount") && !b.get("amount").isJsonNull() ? b.get("amount").getAsFloat() : 0;
        if (amount <= 0 || amount > u.rewardsBalance) throw new Fail(400, "INTERNAL_ERROR", "insufficient balance");
        b.addProperty("claimed", iso(new Date()));
        b.add("id", b.get(idKey) == null ? JsonNull.INSTANCE : b.get(idKey));
        u.rewardClaims.add(b);
        u.rewardsBalance -= amount; // last: a reader that sees the new balance sees the claim
        return balanceReply(u);
    }

    /** Rank of the user's average drive score among all users (or the user's friends). */
    private JsonObject leaderboard(User me, boolean friendsOnly) {
        List<Float> scores = new ArrayList<>();
        float mine = average(me);
        for (User u : users.values()) if (u == me || !friendsOnly || me.friends.contains(u.userId)) scores.add(average(u));
        int rank = 1;
        for (float s : scores) if (s > mine) rank++;
        JsonObject c = obj("name", "overall", "rank", rank, "total", scores.size(), "score", mine);
        JsonArray cats = new JsonArray();
        cats.add(c);
        return obj("categories", cats);
    }

    private static float average(User u) {
        float sum = 0;
        int n = 0;
        for (JsonObject d : u.drives.values()) if (d.has("score")) {
            sum += d.get("score").getAsFloat();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /** Stored content (from the data file's "documents"); nothing stored reads as an empty object. */
    private JsonElement document(String path) {
        JsonElement e = documents.get(path);
        return e == null ? new JsonObject() : e;
    }

    /** /api/v1: drives and drive labels from the store; other paths are documents that GET reads and POST/PUT write. */
    private Object apiV1(Req r) {
        User u = auth(r);
        String p = r.path.endsWith("/") ? r.path : r.path + "/";
        if (p.equals("/api/v1/drives/")) {
            JsonArray list = new JsonArray();
            for (JsonObject d : u.drives.values()) list.add(obj("id", str(d, "drive_id"), "_links", links(d)));
            return segment(list);
        }
        if (p.startsWith("/api/v1/drives/")) {
            String id = p.substring("/api/v1/drives/".length(), p.length() - 1);
            JsonObject d = u.drives.get(id);
            if (d == null) throw new Fail(404, "RESULTS_NOT_FOUND", "unknown drive " + id);
            if (d.has("v1")) return d.get("v1");
            // the summary in DriveV1's names: camelCase, except the fields it names in snake_case
            JsonObject o = obj("id", id, "user_id", u.shortUserId, "_links", links(d));
            for (Map.Entry<String, JsonElement> e : d.entrySet()) {
                String k = e.getKey();
                if (k.equals("drive_id") || k.equals("processing_sequence") || k.equals("tz") || k.equals("trip_state")) continue;
                o.add(V1_SNAKE.contains(k) ? k : camel(k), e.getValue());
            }
            return o;
        }
        if (p.equals("/api/v1/drive_labels/")) {
            JsonArray list = new JsonArray();
            for (JsonObject l : u.labels.values()) {
                JsonObject o = new JsonObject();
                for (Map.Entry<String, JsonElement> e : l.entrySet()) o.add(camel(e.getKey()), e.getValue());
                list.add(o);
            }
            return segment(list);
        }
        if (p.equals("/api/v1/groups/")) return r.method.equals("GET") ? segment(userGroups(u)) : createGroup(u, r.json());
        if (p.equals("/api/v1/groups/join/")) return joinGroup(u, str(r.json(), "join_code"));
        String key = p.replace("/appusers/me/", "/appusers/" + u.shortUserId + "/");
        String[] parts = key.split("/");
        if (parts.length == 5 && parts[3].equals("appusers")) return member(u, appUser(parts[4]), true);
        if (parts.length == 6 && parts[3].equals("appusers") && parts[5].equals("profilefields")) return profileFields(u, appUser(parts[4]), r);
        if (r.method.equals("GET")) {
            JsonElement e = documents.get(key);
            if (e == null) throw new Fail(404, "RESULTS_NOT_FOUND", "nothing stored at " + key);
            return e;
        }
        JsonElement body = JsonParser.parseString(r.body.length == 0 ? "{}" : new String(r.body, StandardCharsets.UTF_8));
        documents.put(key, body);
        return body;
    }

    private User appUser(String shortId) {
        for (User o : users.values()) if (String.valueOf(o.shortUserId).equals(shortId)) return o;
        throw new Fail(404, "RESULTS_NOT_FOUND", "unknown user " + shortId);
    }

    private List<JsonObject> familiesOf(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : groups.values()) if (g.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(u.userId))) list.add(g);
        return list;
    }

    private JsonArray userGroups(User u) {
        JsonArray list = new JsonArray();
        for (JsonObject g : familiesOf(u)) list.add(groupReply(g));
        return list;
    }

    private JsonObject groupReply(JsonObject g) {
        JsonObject o = obj("id", str(g, "id"), "name", str(g, "name"), "group_type", str(g, "group_type"), "join_code", str(g, "join_code"),
                "_links", obj("self", "/api/v1/groups/" + str(g, "id") + "/"));
        JsonArray members = new JsonArray();
        for (JsonElement id : g.getAsJsonArray("members")) members.add(member(null, users.get(id.getAsString()), false));
        o.add("members", members);
        return o;
    }

    /** A user may belong to one family; the creator's first name names it. */
    private JsonObject createGroup(User u, JsonObject b) {
        if (!familiesOf(u).isEmpty()) throw new Fail(409, "INTERNAL_ERROR", "already in a family");
        String id = String.valueOf(groups.size() + 1);
        String first = str(u.profile, "first_name");
        JsonArray members = new JsonArray();
        members.add(u.userId);
        JsonObject g = obj("id", id, "name", str(b, "name") != null ? str(b, "name") : (first == null ? "My" : first + "'s") + " family",
                "group_type", str(b, "group_type") == null ? "family" : str(b, "group_type"), "join_code", hex(3).toUpperCase(Locale.ROOT), "members", members);
        groups.put(id, g);
        return groupReply(g);
    }

    private JsonObject joinGroup(User u, String code) {
        for (JsonObject g : groups.values()) if (code != null && code.equalsIgnoreCase(str(g, "join_code"))) {
            if (!familiesOf(u).isEmpty()) throw new Fail(409, "INTERNAL_ERROR", "already in a family");
            g.getAsJsonArray("members").add(u.userId);
            return groupReply(g);
        }
        throw new Fail(404, "RESULTS_NOT_FOUND", "unknown join code");
    }

    /** A member's profile and drives; others see it only when they share a family. */
    private JsonObject member(User me, User u, boolean withDrives) {
        if (me != null && me != u) {
            boolean shared = false;
            for (JsonObject g : familiesOf(me)) shared |= g.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(u.userId));
            if (!shared) throw new Fail(404, "RESULTS_NOT_FOUND", "not a family member");
        }
        JsonObject o = obj("id", u.userId, "short_user_id", u.shortUserId, "_links", obj("self", "/api/v1/appusers/" + u.shortUserId + "/"));
        for (String k : new String[]{"first_name", "last_name", "email", "mobile"}) if (u.profile.has(k)) o.add(k, u.profile.get(k));
        if (withDrives) {
            JsonArray drives = new JsonArray();
            for (JsonObject d : u.drives.values()) drives.add(obj("id", str(d, "drive_id"), "start", d.get("start"), "end", d.get("end"),
                    "score", d.has("score") ? d.get("score") : JsonNull.INSTANCE, "distance_km", d.has("distance_km") ? d.get("distance_km") : JsonNull.INSTANCE));
            o.add("drives", drives);
        }
        return o;
    }

    /** GET: the drivers on the user's policy; PUT/POST: a policy driver's mobile (409 when another user has it). */
    private Object profileFields(User me, User u, Req r) {
        if (me.policy == null || !me.policy.contains(u)) throw new Fail(404, "RESULTS_NOT_FOUND", "not on the policy");
        if (r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (User d : me.policy) {
                JsonObject f = new JsonObject();
                for (String k : new String[]{"first_name", "last_name", "mobile"}) if (d.profile.has(k)) f.add(k, d.profile.get(k));
                list.add(obj("short_user_id", d.shortUserId, "connected", d.registered, "profile_fields", f));
            }
            return segment(list);
        }
        String mobile = str(r.json(), "mobile");
        User other = find(mobile);
        if (mobile == null || other != null && other != u) throw new Fail(409, null, "mobile already in use");
        u.profile.addProperty("mobile", mobile);
        return obj("short_user_id", u.shortUserId, "profile_fields", obj("mobile", mobile));
    }

    private static final List<String> V1_SNAKE = Arrays.asList("dataset_id", "vehicle_id", "utc_offset", "tag_mac_address",
            "passenger_star_rating", "transportation_mode");

    private static String camel(String snake) {
        StringBuilder sb = new StringBuilder();
        for (String part : snake.split("_")) sb.append(sb.length() == 0 ? part : part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1));
        return sb.toString();
    }

    private static JsonObject links(JsonObject d) {
        String id = str(d, "drive_id");
        return obj("self", "/api/v1/drives/" + id + "/", "detail", "/api/v1/drives/" + id + "/?v=" + d.get("processing_sequence"));
    }

    private static JsonObject segment(JsonArray list) {
        return obj("count", list.size(), "next", JsonNull.INSTANCE, "previous", JsonNull.INSTANCE, "results", list);
    }

    /** Trip-data proxy: POST /upload?filename=&token= with X-Cmt-Userid; 401 is a bad api key, 400 already uploaded. */
    private Object proxyUpload(Req r) {
        String apiKey = r.header("X-Cmt-Api-Key");
        if (apiKey == null || apiKey.isEmpty()) throw new Fail(401, "NOT_AUTHORIZED", "bad api_key");
        User u = users.get(String.valueOf(r.header("X-Cmt-Userid")));
        if (u == null) throw new Fail(403, "NOT_AUTHORIZED", "unknown user");
        String name = r.query.get("filename");
        if (name == null || r.body.length == 0) throw new Fail(422, "INTERNAL_ERROR", "missing file");
        if (u.uploads.containsKey(name)) throw new Fail(400, "INTERNAL_ERROR", "duplicate");
        u.uploads.put(name, r.body);
        return null;
    }

    /** Path-style S3: PUT/GET/HEAD /<bucket>/<key>, GET /<bucket>?prefix= lists. */
    private Object s3(Req r, HttpExchange ex) throws Exception {
        String auth = r.header("Authorization");
        int c = auth == null ? -1 : auth.indexOf("Credential=");
        User u = c < 0 ? null : awsKeys.get(auth.substring(c + 11, auth.indexOf('/', c)));
        if (u == null) throw new Fail(403, "NOT_AUTHORIZED", "AccessDenied");
        String path = r.path.substring(1);
        int slash = path.indexOf('/');
        if (slash < 0 || slash == path.length() - 1) return list(path.replace("/", ""), r.query.getOrDefault("prefix", ""));
        if (r.method.equals("PUT")) {
            byte[] data = r.header("x-amz-decoded-content-length") != null ? unchunk(r.body) : r.body;
            s3.put(path, data);
            String[] parts = path.split("/");
            if (parts.length > 2 && parts[1].equals(u.userId)) u.uploads.put(parts[parts.length - 1], data);
            ex.getResponseHeaders().add("ETag", "\"" + md5(data) + "\"");
            ex.getResponseHeaders().add("x-amz-server-side-encryption", "AES256");
            return new byte[0];
        }
        byte[] data = s3.get(path);
        if (data == null) throw new Fail(404, "RESULTS_NOT_FOUND", "NoSuchKey");
        ex.getResponseHeaders().add("ETag", "\"" + md5(data) + "\"");
        return data;
    }

    private String list(String bucket, String prefix) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>")
                .append(bucket).append("</Name><Prefix>").append(prefix).append("</Prefix><IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, byte[]> e : s3.entrySet()) {
            if (!e.getKey().startsWith(bucket + "/" + prefix)) continue;
            sb.append("<Contents><Key>").append(e.getKey().substring(bucket.length() + 1)).append("</Key><LastModified>")
                    .append(iso(new Date()).replace("Z", ".000Z")).append("</LastModified><ETag>&quot;")
                    .append(md5(e.getValue())).append("&quot;</ETag><Size>").append(e.getValue().length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        return sb.append("</ListBucketResult>").toString();
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=…\r\n<data>\r\n" … "0;…\r\n\r\n". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (eol < body.length - 1 && !(body[eol] == '\r' && body[eol + 1] == '\n')) eol++;
            String head = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---- helpers ----

    /** A JSON object from key/value pairs; values are JsonElements, strings, numbers or booleans. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : PLAIN.toJsonTree(v));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void putString(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
