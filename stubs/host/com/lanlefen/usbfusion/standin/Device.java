package com.lanlefen.usbfusion.standin;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.utils.SHA256;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in (test host only): the one device the app finds and controls, in place of the hardware
 * behind the native library. It holds the device state (initial state: standin-device.json on the
 * test class path, or the file named by -Dstandin.state), announces itself over "SSDP", checks
 * logins, answers every request from its state (the handlers in SceneRequests, SourceRequests and
 * StatusRequests are functions of request and state), pushes the notifications that describe each
 * change, accepts SRT clients (whose stream SrtStream sends), and serves its files over HTTP (DeviceHttp).
 * Settings: -Dstandin.host (default 127.0.0.1, or the next free loopback address when another
 * test JVM serves there), the address it announces and serves on; -Dstandin.http.port (default
 * 80, the port the app's http://<ip>/ URLs use; another port is announced as host:port).
 */
public final class Device {
    /** A request handler: answers request q from state s, changing s and adding notifications. */
    interface Handler {
        Reply handle(JsonObject s, JsonObject q);
    }

    /** What a handler gives back: the response body (null = no answer) and the notifications. */
    static final class Reply {
        JsonObject body;
        final List<Object[]> notes = new ArrayList<>();

        static Reply result(int result) {
            Reply r = new Reply();
            r.body = Json.obj("status", 0, "result", result, "message", "");
            return r;
        }

        static Reply ok() {
            return result(0);
        }

        Reply put(String key, Object value) {
            body.add(key, Json.el(value));
            return this;
        }

        Reply notify(int code, JsonElement json) {
            notes.add(new Object[]{code, json});
            return this;
        }

        /** A device status change, notification 60001 {type, info}. */
        Reply status(int type, Object info) {
            return notify(60001, Json.obj("type", type, "info", info));
        }
    }

    private static final Map<Integer, Handler> HANDLERS = new HashMap<>();

    static {
        SceneRequests.register(HANDLERS);
        SourceRequests.register(HANDLERS);
        StatusRequests.register(HANDLERS);
    }

    private static Device sCurrent;
    private static Object sApplication;

    /** The device; each test (each new application) meets it in its initial state. */
    public static synchronized Device get() {
        Object application = RuntimeEnvironment.getApplication();
        if (sCurrent == null || sApplication != application) {
            reset();
            sCurrent = new Device();
            sApplication = application;
        }
        return sCurrent;
    }

    /** Drops the device (next get() loads the initial state again). */
    public static synchronized void reset() {
        if (sCurrent != null) sCurrent.mBus.clear();
        sCurrent = null;
    }

    private final NativeBus mBus = new NativeBus();
    private final JsonObject mState;
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private final Set<Integer> mSrtClients = new HashSet<>();
    private final List<String> mLog = new ArrayList<>();
    private int mNextSrtClient = 1;
    /** Counts logins and logouts: a login is answered only if nothing came after it. */
    private int mLoginAttempt;
    private final android.os.Handler mMain = new android.os.Handler(Looper.getMainLooper());
    private boolean mSsdpOpen, mLoggedIn;
    private String mClientId = "";

    private Device() {
        mState = load();
        for (JsonObject scene : allScenes(mState)) normalizeScene(mState, scene);
        host();
    }

    /** This machine's address the device uses (see DeviceHttp.host). */
    public static String host() {
        return DeviceHttp.host(httpPort());
    }

    static int httpPort() {
        return Integer.getInteger("standin.http.port", 80);
    }

    /** The address the device announces: what the app later puts into http://<address>/. */
    public static String address() {
        return httpPort() == 80 ? host() : host() + ":" + httpPort();
    }

    private static JsonObject load() {
        String path = System.getProperty("standin.state");
        try (InputStream in = path != null ? Files.newInputStream(Paths.get(path))
                : Device.class.getClassLoader().getResourceAsStream("standin-device.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stand-in device state not found", e);
        }
    }

    /** The device state (tests read and set it). */
    public synchronized JsonObject state() {
        return mState;
    }

    /** Requests received, as "code json", oldest first. */
    public synchronized List<String> log() {
        return new ArrayList<>(mLog);
    }

    public synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    // ---- library lifetime ----

    synchronized void init(BiConsumer<Integer, byte[]> target) {
        mBus.target(target);
    }

    synchronized void deInit() {
        mSsdpOpen = false;
        mSrtClients.clear();
        logout();
        mBus.clear();
    }

    // ---- SSDP ----

    synchronized void openSsdp(boolean open) {
        mSsdpOpen = open;
    }

    /** A search: the device answers with its record when it is online. */
    synchronized void search() {
        if (mSsdpOpen && device().get("online").getAsBoolean()) mBus.post(1, NativeBus.ssdpOnline(Json.str(device(), "uuid"), address(), extra()));
    }

    /** An alive check of one address: answered like a search if it is the device's address. */
    synchronized void probe(String ip) {
        if (address().equals(ip)) search();
    }

    /** The SSDP "extra" JSON the discovery list reads. */
    private String extra() {
        JsonObject d = device();
        int pairingMode = Json.i(d, "pairingMode");
        return Json.obj("name", Json.str(d, "name"), "tcpPort", Json.i(d, "tcpPort"), "sn", Json.str(d, "sn"),
                "netType", arr(Json.obj("type", Json.i(d, "netType"), "ipaddr", address())),
                "pairingMode", pairingMode, "usePasswd", pairingMode == 1, "pairingEnable", d.get("pairingEnable"),
                "loginCount", Json.i(d, "loginCount"), "sleeping", d.get("sleeping"), "type", 0,
                "ts", System.currentTimeMillis() / 1000).toString();
    }

    // ---- session ----

    /** How long a login takes to be answered, as over the network. */
    private static final long LOGIN_MS = 300;

    /**
     * A login, answered after LOGIN_MS. password is null for a login without password; otherwise
     * it is the SHA-256 digest of the password (pairingMode 1) or the raw pairing code (pairingMode 2).
     */
    synchronized void login(String ip, int port, String password, String clientId) {
        int attempt = ++mLoginAttempt;
        mMain.postDelayed(() -> answerLogin(attempt, ip, port, password, clientId), LOGIN_MS);
    }

    /** The answer to a login, unless the app logged out (or logged in again) since it asked. */
    private synchronized void answerLogin(int attempt, String ip, int port, String password, String clientId) {
        if (attempt != mLoginAttempt) return;
        JsonObject d = device();
        int mode = Json.i(d, "pairingMode");
        if (!address().equals(ip) || port != Json.i(d, "tcpPort") || !d.get("online").getAsBoolean()) {
            loginError(-1, "connect failed");
        } else if (mode == 1 && !SHA256.getSHA256(Json.str(d, "password")).equals(password)
                || mode == 2 && !Json.str(d, "pairingCode").equals(password)) {
            loginError(2011, password == null ? "password required" : "password mismatch");
        } else {
            mLoggedIn = true;
            mClientId = clientId;
            d.addProperty("loginCount", 1);
            mBus.post(5, new byte[0]);
        }
    }

    private void loginError(int errno, String message) {
        mBus.post(6, Json.obj("errno", errno, "errmsg", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized void logout() {
        mLoginAttempt++;
        if (mLoggedIn) device().addProperty("loginCount", 0);
        mLoggedIn = false;
    }

    /** The device drops the session (as when it is switched off): the app sees a login error. */
    public synchronized void disconnect() {
        if (mLoggedIn) {
            logout();
            loginError(2010, "disconnected");
        }
    }

    /**
     * A notification the device pushes on its own (its operator, another client or its clock
     * changed something): code with its JSON, as the handlers' notifications are sent.
     */
    public synchronized void notice(int code, JsonElement json) {
        mBus.post(-code, NativeBus.json(json.toString()));
    }

    // ---- requests ----

    synchronized void request(int cmd, String json) {
        mLog.add(cmd + " " + json);
        if (!mLoggedIn) return;
        Handler h = HANDLERS.get(cmd);
        if (h == null) {
            // Not a command this device knows: the library reports a request error.
            mBus.post(8, NativeBus.requestError(cmd, 3));
            return;
        }
        Reply r = h.handle(mState, Json.parse(json));
        if (r.body != null) mBus.post(cmd, NativeBus.json(r.body.toString()));
        for (Object[] n : r.notes) {
            mBus.post(-(Integer) n[0], NativeBus.json(n[1].toString()));
        }
    }

    /** Fire-and-forget events (board mode 1005, annotation 1006, HID 31000). */
    synchronized void event(int cmd, String json) {
        mLog.add(cmd + " " + json);
        if (mLoggedIn && cmd == 1005) {
            Json.o(mState, "annotationStatus").addProperty("boardMode", Json.i(Json.parse(json), "boardMode"));
        }
    }

    // ---- SRT ----

    /** A client for ip:port; it connects and announces a stream when the port is one of the device's. */
    synchronized int createSrtClient(String ip, int port) {
        int id = mNextSrtClient++;
        mSrtClients.add(id);
        if (mLoggedIn && address().equals(ip) && Json.find(Json.a(mState, "srtStatus"), "port", port) != null) {
            mBus.post(9, NativeBus.clientId(id));
            mBus.post(12, NativeBus.clientId(id));
        }
        return id;
    }

    synchronized void destroySrtClient(int id) {
        mSrtClients.remove(id);
    }

    // ---- HTTP files ----

    /**
     * The bytes behind an HTTP path of the device (album, resources, uploads), or null: pictures
     * and thumbnails are generated PNGs, videos generated MP4s of the item's duration.
     */
    synchronized byte[] file(String path) {
        for (String list : new String[]{"album", "resources", "musicSources"}) {
            for (JsonElement e : Json.a(mState, list)) {
                JsonObject item = e.getAsJsonObject();
                boolean thumb = path.equals(Json.str(item, "thumbPath"));
                if (!thumb && !path.equals(Json.str(item, "filePath"))) continue;
                byte[] uploaded = mUploads.get(Json.str(item, "md5"));
                if (!thumb && uploaded != null) return uploaded;
                if (!thumb && Json.i(item, "type") == 2) return Mp4.movie(Json.num(item, "duration"), 4096);
                return thumb || Json.i(item, "type") == 1 || Json.i(item, "type") == 7 ? thumbnail(Json.i(item, "id")) : null;
            }
        }
        return null;
    }

    /**
     * An uploaded file: kept by its MD5, which the import requests name. A picture or video whose
     * upload no find request (20001) announced is one picked for the library (10005/10006, which
     * send no import request): the device imports it at once and tells the new source (60001 type
     * 65536).
     */
    synchronized void upload(String fileName, byte[] content) {
        String md5 = md5(content);
        mUploads.put(md5, content);
        Json.o(mState, "uploads").add(md5, Json.obj("fileName", fileName, "size", content.length));
        String mime = URLConnection.guessContentTypeFromName(fileName);
        boolean video = mime != null && mime.startsWith("video/");
        if (!video && (mime == null || !mime.startsWith("image/")) || announced(md5)) return;
        Reply r = SourceRequests.importSource(mState, Json.obj("md5", md5, "fileName", fileName), video ? 2 : 1, null);
        if (video && r.body.has("info")) r.body.getAsJsonObject("info").addProperty("duration", Math.max(0, Mp4.durationMs(content)));
        for (Object[] n : r.notes) {
            mBus.post(-(Integer) n[0], NativeBus.json(n[1].toString()));
        }
    }

    private boolean announced(String md5) {
        for (String line : mLog) {
            if (line.startsWith("20001 ") && md5.equals(Json.str(Json.parse(line.substring(6)), "md5"))) return true;
        }
        return false;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) s.append(String.format("%02x", b));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture the device renders for an item: a PNG in a colour of its own. */
    static byte[] thumbnail(long id) {
        return DeviceHttp.png(160, 90, (int) (0x204060 + id * 0x1f3b7 & 0xffffff));
    }

    // ---- state helpers shared by the handlers ----

    JsonObject device() {
        return Json.o(mState, "device");
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static JsonObject status(JsonObject s) {
        return Json.o(s, "status");
    }

    static JsonObject currentShow(JsonObject s) {
        JsonArray shows = Json.a(s, "shows");
        JsonObject show = Json.find(shows, "id", Json.num(status(s), "currentShowId"));
        return show != null ? show : shows.get(0).getAsJsonObject();
    }

    /** What the app sees as the scene list: inner scenes, then the scenes of the given show. */
    static JsonArray sceneList(JsonObject s, JsonObject show) {
        JsonArray list = new JsonArray();
        list.addAll(Json.a(s, "innerScenes"));
        list.addAll(Json.a(show, "sceneList"));
        return list;
    }

    static List<JsonObject> allScenes(JsonObject s) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : Json.a(s, "innerScenes")) all.add(e.getAsJsonObject());
        for (JsonElement show : Json.a(s, "shows")) {
            for (JsonElement e : Json.a(show.getAsJsonObject(), "sceneList")) all.add(e.getAsJsonObject());
        }
        for (JsonElement e : Json.a(s, "osdList")) all.add(e.getAsJsonObject());
        return all;
    }

    static JsonObject scene(JsonObject s, long id) {
        for (JsonObject scene : allScenes(s)) {
            if (Json.num(scene, "id") == id) return scene;
        }
        return null;
    }

    static JsonObject resource(JsonObject s, long id) {
        JsonObject r = Json.find(Json.a(s, "resources"), "id", id);
        return r != null ? r : Json.find(Json.a(s, "musicSources"), "id", id);
    }

    static int nextId(JsonObject s) {
        int id = Json.i(s, "nextId");
        s.addProperty("nextId", id + 1);
        return id;
    }

    static JsonObject window(int x, int y, int w, int h) {
        return Json.obj("x", x, "y", y, "width", w, "height", h);
    }

    /** A layer showing a source, full window, with the fields every layer must carry. */
    static JsonObject layer(JsonObject s, long sourceId, int sourceType) {
        JsonObject l = Json.obj("sourceId", sourceId, "sourceType", sourceType);
        normalizeLayer(s, l);
        return l;
    }

    private static void normalizeLayer(JsonObject s, JsonObject l) {
        JsonObject res = s == null ? null : resource(s, Json.num(l, "sourceId"));
        if (!l.has("sourceWidth")) l.addProperty("sourceWidth", res != null && res.has("width") ? Json.i(res, "width") : 1920);
        if (!l.has("sourceHeight")) l.addProperty("sourceHeight", res != null && res.has("height") ? Json.i(res, "height") : 1080);
        if (!l.has("sourceDuration") && res != null) l.addProperty("sourceDuration", Json.num(res, "duration"));
        if (!l.has("sourceTotalPageNumber") && res != null && res.has("totalPageNumber")) l.addProperty("sourceTotalPageNumber", Json.i(res, "totalPageNumber"));
        if (!l.has("pdfScaleValue") && Json.i(l, "sourceType") == 13) l.addProperty("pdfScaleValue", 10000);
        if (!l.has("alpha")) l.addProperty("alpha", 1000000);
        if (!l.has("window")) l.add("window", window(0, 0, 1000000, 1000000));
        if (!l.has("srcWindow")) l.add("srcWindow", window(0, 0, 1000000, 1000000));
        if (!l.has("cropWindow")) {
            JsonObject crop = window(0, 0, 1000000, 1000000);
            crop.addProperty("type", 0);
            l.add("cropWindow", crop);
        }
        if (!l.has("frame")) l.add("frame", Json.obj("width", 0, "color", 0));
    }

    /** Fills what the app needs on every scene and layer. */
    static void normalizeScene(JsonObject s, JsonObject scene) {
        if (!scene.has("name")) scene.addProperty("name", "");
        if (!scene.has("dividerLine")) {
            scene.add("dividerLine", Json.obj("x1", 500000, "y1", 0, "x2", 500000, "y2", 1000000, "width", 0, "color", 0));
        }
        if (!scene.has("sceneGfxInfo")) scene.add("sceneGfxInfo", Json.obj("sceneGfxId", 0));
        // SceneInfo.equals compares a present bgLayer with the other's, so every scene carries one.
        if (!scene.has("bgLayer")) scene.add("bgLayer", layer(s, 0, 11));
        Json.a(scene, "audioList");
        for (JsonElement l : Json.a(scene, "layerList")) normalizeLayer(s, l.getAsJsonObject());
    }

    /** The notification that the scene list of the current show changed (60001 type 8). */
    static void sceneListChanged(JsonObject s, Reply r) {
        r.status(8, Json.obj("sceneList", sceneList(s, currentShow(s)), "audioList", Json.a(s, "outputAudioList")));
    }
}
