/*
 * register maps each request code to a handler on the shared state s, and several requests are
 * only acknowledged. video keeps per-layer play state under "videos", keyed by the layer's index,
 * and clamps progress to the trimmed range scaled to millionths of the source. A duration of 10000
 * with range 2000 to 8000 allows 200000 to 800000, and an end not above the start lifts the upper
 * bound to 1000000. meter reports each audio at half its volume, or 0 when muted.
 */
package com.lanlefen.usbfusion.standin;

import static com.lanlefen.usbfusion.standin.Device.status;
import static com.lanlefen.usbfusion.standin.SceneRequests.GONE;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device.Handler;
import com.lanlefen.usbfusion.standin.Device.Reply;

import java.util.Map;

/**
 * Stand-in (test host only): the stand-in device's answers to device info/status, role, video,
 * volume, black-screen, preview-quality and control requests, from its state; each change is
 * also pushed as the notification that describes it.
 */
final class StatusRequests {
    private StatusRequests() {
    }

    static void register(Map<Integer, Handler> h) {
        h.put(60002, (s, q) -> Reply.ok().put("info", deviceInfo(s)));
        h.put(1007, (s, q) -> Reply.ok().put("info", deviceStatus(s)));
        h.put(62000, (s, q) -> {
            JsonObject observers = Json.o(s, "observerStatus");
            String operator = Json.str(observers, "operatorClientId");
            // Another client is the operator: refused with 5.
            if (!operator.isEmpty() && !operator.equals(Json.str(q, "clientId"))) return Reply.result(5);
            observers.addProperty("operatorClientId", Json.str(q, "clientId"));
            return Reply.ok().status(2097154, Json.obj("observerStatus", observers));
        });
        h.put(60005, (s, q) -> {
            s.addProperty("blockSleep", Json.i(q, "block"));
            return Reply.ok();
        });
        h.put(1010, (s, q) -> video(s, q, "playStatus", Json.i(q, "status")));
        h.put(1011, (s, q) -> video(s, q, "progress", Json.i(q, "progress")));
        h.put(1025, (s, q) -> {
            status(s).addProperty("ftbEnable", Json.i(q, "ftbEnable"));
            return Reply.ok().status(512, Json.obj("ftbEnable", Json.i(q, "ftbEnable")));
        });
        h.put(1026, StatusRequests::volume);
        h.put(1027, StatusRequests::meter);
        h.put(1029, (s, q) -> {
            Json.o(s, "device").addProperty("encodeMode", Json.i(q, "encodeMode"));
            return Reply.ok().status(1048577, Json.obj("encodeMode", Json.i(q, "encodeMode")));
        });
        h.put(1030, (s, q) -> Reply.ok());
        h.put(1008, (s, q) -> Reply.ok());
        h.put(31000, (s, q) -> Reply.ok());
        h.put(31001, (s, q) -> Reply.ok());
    }

    private static JsonObject deviceInfo(JsonObject s) {
        JsonObject d = Json.o(s, "device");
        return Json.obj("firmwareVersion", Json.str(d, "firmwareVersion"), "hardwareVersion", Json.str(d, "hardwareVersion"),
                "serialNumber", Json.str(d, "sn"), "deviceName", Json.str(d, "name"),
                "diskFreeSize", Json.num(d, "diskFreeSize"), "diskTotalSize", Json.num(d, "diskTotalSize"));
    }

    /** 1007: everything the app takes over at login and after each reconnect. */
    private static JsonObject deviceStatus(JsonObject s) {
        JsonObject st = status(s);
        JsonObject scene = Json.obj("currentID", Json.i(st, "currentSceneId"));
        Json.merge(scene, st, "editing", "cropping", "croppingLayerId", "defaultNoteBgId", "lastSceneId", "lastNoteId",
                "noteEditing", "isFrozen", "sceneOfButton1", "sceneOfButton2", "sceneOfButton3", "sceneOfButton4",
                "sceneOfButton5", "videoRangeSetting", "videoRangeSettingLayerId");
        JsonObject info = deviceInfo(s);
        JsonObject d = Json.o(s, "device");
        Json.merge(info, Json.obj("sceneStatus", scene, "encodeMode", Json.i(d, "encodeMode"),
                "deviceWorkingStatus", Json.i(d, "deviceWorkingStatus"),
                "ftbEnable", Json.i(st, "ftbEnable"), "osdId", Json.i(st, "osdId")));
        Json.merge(info, s, "srtStatus", "musicStatus", "recordStatus", "annotationStatus", "observerStatus",
                "webBrowser", "pdfConfig");
        return info;
    }

    /**
     * 1010/1011: play state or position of the video on a layer of the scene being edited, else
     * of the current scene. The position stays within the layer's trimmed range; a change is
     * pushed once as 1012, a request that changes nothing pushes nothing.
     */
    private static Reply video(JsonObject s, JsonObject q, String key, int value) {
        JsonObject scene = s.has("editScene") ? s.getAsJsonObject("editScene") : SceneRequests.current(s);
        JsonArray layers = scene == null ? new JsonArray() : Json.a(scene, "layerList");
        int layerId = Json.i(q, "layerId");
        if (layerId < 0 || layerId >= layers.size()) return Reply.result(GONE);
        JsonObject layer = layers.get(layerId).getAsJsonObject();
        JsonObject v = Json.o(Json.o(s, "videos"), String.valueOf(layerId));
        JsonObject before = v.deepCopy();
        long duration = Math.max(1, Json.num(layer, "sourceDuration"));
        long start = Json.num(layer, "videoRangeStart"), end = Json.num(layer, "videoRangeEnd");
        Json.merge(v, Json.obj("layerId", layerId, "sourceId", Json.num(q, "sourceId"),
                "sourceDuration", duration, "videoRangeStart", start, "videoRangeEnd", end, key, value));
        if (!v.has("playStatus")) v.addProperty("playStatus", 0);
        long lo = start * 1000000 / duration, hi = end > start ? end * 1000000 / duration : 1000000;
        v.addProperty("progress", Math.max(lo, Math.min(hi, Json.num(v, "progress"))));
        Reply r = Reply.ok();
        return v.equals(before) ? r : r.notify(1012, Device.arr(v.deepCopy()));
    }

    /** 1026: the volume of one audio of a scene, or of the output when the scene has none of that type. */
    private static Reply volume(JsonObject s, JsonObject q) {
        JsonObject scene = Device.scene(s, Json.i(q, "sceneId"));
        JsonArray list = scene == null ? null : Json.a(scene, "audioList");
        JsonObject audio = list == null ? null : Json.find(list, "type", Json.i(q, "audioType"));
        boolean output = audio == null;
        if (output) audio = Json.find(Json.a(s, "outputAudioList"), "type", Json.i(q, "audioType"));
        if (audio == null) return Reply.result(GONE);
        audio.addProperty("volume", Json.i(q, "volume"));
        audio.addProperty("muted", Json.i(q, "muted"));
        Reply r = Reply.ok();
        return output ? r.status(16384, Json.a(s, "outputAudioList")) : r;
    }

    /** 1027: switching the level meter on pushes the levels of the current scene's audio (1028). */
    private static Reply meter(JsonObject s, JsonObject q) {
        s.addProperty("dbNotify", Json.i(q, "switchStatus"));
        Reply r = Reply.ok();
        JsonObject scene = SceneRequests.current(s);
        if (Json.i(q, "switchStatus") != 1 || scene == null) return r;
        JsonArray levels = new JsonArray();
        int n = 0;
        for (JsonElement e : Json.a(scene, "audioList")) {
            JsonObject a = e.getAsJsonObject();
            int level = Json.i(a, "muted") == 1 ? 0 : Json.i(a, "volume") / 2;
            levels.add(Json.obj("layerId", n++, "inCurrentScene", 1, "type", Json.i(a, "type"), "left", level, "right", level));
        }
        return r.notify(1028, levels);
    }
}
