/*
 * Answers the scene, scene-editing, layer, PDF/web and show requests of the device by request
 * code. register fills the map that way, and each handler takes the device state s and the request
 * q, changes the JSON state in place and returns a Reply with the response fields and the
 * notifications (notify/status) that describe the change. Lookups that miss usually answer result
 * 39 (GONE), and removing the current show answers 48. Scene edits go to a deep copy kept under
 * "editScene" while its id matches the request; other edits go to the live scene, and only those
 * report that the scene list changed. exitEdit with apply 1 writes the copy back. switchScene,
 * removeScenes and switchShow all go through setCurrent, which resets the frozen state and records
 * the last scene or note.
 */
package com.lanlefen.usbfusion.standin;

import static com.lanlefen.usbfusion.standin.Device.currentShow;
import static com.lanlefen.usbfusion.standin.Device.scene;
import static com.lanlefen.usbfusion.standin.Device.sceneList;
import static com.lanlefen.usbfusion.standin.Device.sceneListChanged;
import static com.lanlefen.usbfusion.standin.Device.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device.Handler;
import com.lanlefen.usbfusion.standin.Device.Reply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (test host only): the stand-in device's answers to scene, scene-editing and show
 * requests. Each handler reads the request and the state, changes the state and returns the
 * response and the notifications that describe the change.
 */
final class SceneRequests {
    private SceneRequests() {
    }

    /** Scene id not found / deleted. */
    static final int GONE = 39;

    static void register(Map<Integer, Handler> h) {
        h.put(1003, SceneRequests::sceneList1003);
        h.put(1004, SceneRequests::switchScene);
        h.put(10005, (s, q) -> Reply.ok().put("currentID", Json.i(status(s), "currentSceneId")));
        h.put(10006, SceneRequests::removeScenes);
        h.put(10009, SceneRequests::renameScene);
        h.put(10010, SceneRequests::moveScene);
        h.put(10011, SceneRequests::freeze);
        h.put(10012, SceneRequests::copyScene);
        h.put(10021, (s, q) -> addScene(s, Json.i(q, "sourceId")));
        h.put(10022, (s, q) -> addScene(s, 0));
        h.put(10000, SceneRequests::enterEdit);
        h.put(10001, SceneRequests::exitEdit);
        h.put(10002, (s, q) -> Reply.ok().put("info", editing(s) != null ? editing(s) : current(s)));
        h.put(10003, SceneRequests::resetEdit);
        h.put(10004, SceneRequests::edit);
        h.put(10007, (s, q) -> flag(s, "cropping", 1, "croppingLayerId", Json.i(q, "layerId")));
        h.put(10008, (s, q) -> flag(s, "cropping", 0, "croppingLayerId", 0));
        h.put(10023, (s, q) -> flag(s, "videoRangeSetting", 1, "videoRangeSettingLayerId", Json.i(q, "layerId")));
        h.put(10024, (s, q) -> flag(s, "videoRangeSetting", 0, "videoRangeSettingLayerId", 0));
        h.put(1013, (s, q) -> setLayer(s, q, "videoPolicy", "videoPolicyIn", "videoPolicyOut", "videoPolicyNextScene"));
        h.put(1031, (s, q) -> setLayer(s, q, "videoRangeStart", "videoRangeEnd"));
        h.put(1080, SceneRequests::selectPtz);
        h.put(1081, (s, q) -> Reply.ok().put("info", Json.o(s, "ptzSelect")));
        h.put(10016, SceneRequests::pdfPosition);
        h.put(10018, SceneRequests::webBrowser);
        h.put(10020, (s, q) -> Reply.ok());
        h.put(50000, (s, q) -> Reply.ok().put("showList", showList(s)));
        h.put(50001, SceneRequests::addShow);
        h.put(50002, SceneRequests::removeShow);
        h.put(50003, SceneRequests::renameShow);
        h.put(50004, SceneRequests::switchShow);
    }

    static JsonObject current(JsonObject s) {
        return scene(s, Json.num(status(s), "currentSceneId"));
    }

    private static JsonObject editing(JsonObject s) {
        return s.has("editScene") ? s.getAsJsonObject("editScene") : null;
    }

    private static Reply sceneList1003(JsonObject s, JsonObject q) {
        JsonArray all = sceneList(s, currentShow(s));
        int size = Json.i(q, "pageSize") > 0 ? Json.i(q, "pageSize") : all.size();
        int index = Json.i(q, "pageIndex");
        JsonArray page = new JsonArray();
        for (int n = index * size; n < Math.min(all.size(), (index + 1) * size); n++) page.add(all.get(n));
        return Reply.ok().put("info", Json.obj("sceneList", page, "audioList", Json.a(s, "outputAudioList"),
                "totalCount", all.size(), "pageIndex", index, "result", 0, "message", ""));
    }

    private static Reply switchScene(JsonObject s, JsonObject q) {
        int id = Json.i(q, "id");
        JsonObject scene = Json.find(sceneList(s, currentShow(s)), "id", id);
        if (scene == null) return Reply.result(GONE);
        return setCurrent(s, id, Reply.ok());
    }

    /** Makes id the current scene and tells it (10005, and 60001 type 32768 for the last scene/note). */
    static Reply setCurrent(JsonObject s, int id, Reply r) {
        JsonObject st = status(s);
        st.addProperty("currentSceneId", id);
        st.addProperty("isFrozen", 0);
        r.notify(10005, Json.obj("currentID", id));
        JsonObject scene = scene(s, id);
        if (scene != null && id >= 100) {
            st.addProperty(Json.i(scene, "type") == 4 ? "lastNoteId" : "lastSceneId", id);
            r.status(32768, Json.obj("lastSceneId", Json.i(st, "lastSceneId"), "lastNoteId", Json.i(st, "lastNoteId")));
        }
        return r;
    }

    private static Reply removeScenes(JsonObject s, JsonObject q) {
        List<String> ids = q.has("sceneIds") ? Arrays.asList(Json.str(q, "sceneIds").split(","))
                : Arrays.asList(String.valueOf(Json.i(q, "sceneId")));
        JsonArray list = Json.a(currentShow(s), "sceneList");
        boolean removed = false;
        for (String id : ids) {
            int n = id.trim().isEmpty() ? -1 : Json.indexOf(list, "id", Long.parseLong(id.trim()));
            if (n >= 0) {
                list.remove(n);
                removed = true;
            }
        }
        if (!removed) return Reply.result(GONE);
        Reply r = Reply.ok();
        sceneListChanged(s, r);
        if (Json.find(sceneList(s, currentShow(s)), "id", Json.num(status(s), "currentSceneId")) == null) {
            setCurrent(s, firstScene(s), r);
        }
        return r;
    }

    /** The first normal scene of the current show (an inner scene if there is none). */
    private static int firstScene(JsonObject s) {
        for (JsonElement e : sceneList(s, currentShow(s))) {
            JsonObject scene = e.getAsJsonObject();
            if (Json.i(scene, "id") >= 100 && Json.i(scene, "type") != 4) return Json.i(scene, "id");
        }
        JsonArray inner = Json.a(s, "innerScenes");
        return inner.size() > 0 ? Json.i(inner.get(0).getAsJsonObject(), "id") : 0;
    }

    private static Reply renameScene(JsonObject s, JsonObject q) {
        JsonObject scene = scene(s, Json.i(q, "sceneId"));
        if (scene == null) return Reply.result(GONE);
        scene.addProperty("name", Json.str(q, "name"));
        Reply r = Reply.ok();
        sceneListChanged(s, r);
        return r;
    }

    private static Reply moveScene(JsonObject s, JsonObject q) {
        JsonArray list = Json.a(currentShow(s), "sceneList");
        int n = Json.indexOf(list, "id", Json.i(q, "sceneId"));
        if (n < 0) return Reply.result(GONE);
        Json.move(list, n, Json.i(q, "position"));
        Reply r = Reply.ok();
        sceneListChanged(s, r);
        return r;
    }

    private static Reply freeze(JsonObject s, JsonObject q) {
        JsonObject st = status(s);
        st.addProperty("isFrozen", 1 - Json.i(st, "isFrozen"));
        return Reply.ok().status(1048581, Json.obj("isFrozen", Json.i(st, "isFrozen")));
    }

    private static Reply copyScene(JsonObject s, JsonObject q) {
        JsonObject source = scene(s, Json.i(q, "sceneId"));
        if (source == null) return Reply.result(GONE);
        JsonObject copy = source.deepCopy();
        copy.addProperty("id", Device.nextId(s));
        copy.addProperty("name", Json.str(q, "name"));
        JsonArray list = Json.a(currentShow(s), "sceneList");
        int at = Json.indexOf(list, "id", Json.i(source, "id"));
        Json.move(insert(list, copy), list.size() - 1, at < 0 ? list.size() : at + 1);
        Reply r = Reply.ok().put("info", copy);
        sceneListChanged(s, r);
        return r;
    }

    private static JsonArray insert(JsonArray list, JsonObject scene) {
        list.add(scene);
        return list;
    }

    /** A new single-layer scene showing source sourceId (0: an empty web page). */
    private static Reply addScene(JsonObject s, int sourceId) {
        JsonObject res = Device.resource(s, sourceId);
        if (sourceId != 0 && res == null) return Reply.result(GONE);
        int type = res == null ? 14 : Json.i(res, "type");
        JsonObject scene = Json.obj("id", Device.nextId(s), "name", res == null ? "Web" : Json.str(res, "name"),
                "type", 0, "template", 2, "layerList", Device.arr(Device.layer(s, sourceId, type)));
        Device.normalizeScene(s, scene);
        insert(Json.a(currentShow(s), "sceneList"), scene);
        Reply r = Reply.ok();
        sceneListChanged(s, r);
        // 10021/10022 have no answer the app reads: the "scene list changed" notice makes it fetch
        // the list (1003), whose answer refreshes the side list (a type 8 list only updates the model)
        return r.status(536870912, new JsonObject());
    }

    private static Reply enterEdit(JsonObject s, JsonObject q) {
        int id = Json.i(q, "sceneId");
        JsonObject scene;
        if (id == 0) {
            int template = Json.i(q, "template");
            JsonArray layers = Device.arr(Device.layer(s, 0, 0));
            if (template != 2) layers.add(Device.layer(s, 0, 0));
            scene = Json.obj("id", Device.nextId(s), "name", "", "type", 3, "template", template, "layerList", layers);
            Device.normalizeScene(s, scene);
        } else if (scene(s, id) != null) {
            scene = scene(s, id).deepCopy();
        } else {
            return Reply.result(GONE);
        }
        s.add("editScene", scene);
        status(s).addProperty("editing", 1);
        return Reply.ok().put("info", scene);
    }

    private static Reply exitEdit(JsonObject s, JsonObject q) {
        JsonObject edited = editing(s);
        s.remove("editScene");
        status(s).addProperty("editing", 0);
        Reply r = Reply.ok();
        if (edited != null && Json.i(q, "apply") == 1) {
            JsonArray list = Json.a(currentShow(s), "sceneList");
            int n = Json.indexOf(list, "id", Json.i(edited, "id"));
            if (n >= 0) list.set(n, edited);
            else list.add(edited);
            sceneListChanged(s, r);
        }
        return r;
    }

    private static Reply resetEdit(JsonObject s, JsonObject q) {
        JsonObject live = scene(s, Json.i(q, "sceneId"));
        if (editing(s) == null) return Reply.result(GONE);
        if (live != null) s.add("editScene", live.deepCopy());
        return Reply.ok();
    }

    /** Layer edit mask bits (editType) and the layer fields each one carries. */
    private static final Object[][] LAYER_BITS = {
            {0x02, new String[]{"sourceId", "sourceType", "sourceWidth", "sourceHeight", "sourceDuration", "alpha",
                    "contentMode", "videoPolicy", "videoPolicyIn", "videoPolicyOut", "videoPolicyNextScene",
                    "videoRangeStart", "videoRangeEnd", "givenBg", "sourceColor", "pdfPosition",
                    "sourceTotalPageNumber", "pdfScaleValue", "pdfScaleMode", "webScaleValue"}},
            {0x04, new String[]{"window"}}, {0x08, new String[]{"srcWindow"}}, {0x10, new String[]{"frame"}},
            {0x20, new String[]{"flip"}}, {0x40, new String[]{"rotation"}}, {0x80, new String[]{"cropWindow"}}};

    /** 10004: applies the masked fields to the scene being edited, or to the live scene. */
    private static Reply edit(JsonObject s, JsonObject q) {
        int sceneId = Json.i(q, "sceneId");
        boolean live = editing(s) == null || Json.i(editing(s), "id") != sceneId;
        JsonObject scene = live ? scene(s, sceneId) : editing(s);
        if (scene == null) return Reply.result(GONE);
        int type = Json.i(q, "editType");
        int layerId = Json.i(q, "layerId");
        JsonObject info = q.has("info") && q.get("info").isJsonObject() ? q.getAsJsonObject("info") : new JsonObject();
        JsonArray layers = Json.a(scene, "layerList");
        if (type == 0x4000) {
            if (layerId < 0 || layerId >= layers.size()) return Reply.result(GONE);
            layers.get(layerId).getAsJsonObject().add("ptzBean", info);
        } else if (type == 0x20000) {
            scene.add("bgLayer", info);
        } else if ((type & 0xff) != 0) {
            while (layers.size() <= layerId) layers.add(Device.layer(s, 0, 0));
            JsonObject layer = layers.get(layerId).getAsJsonObject();
            for (Object[] bit : LAYER_BITS) {
                if ((type & (Integer) bit[0]) != 0) Json.merge(layer, info, (String[]) bit[1]);
            }
        }
        if ((type & 0x200) != 0 || (type & 0x1000) != 0 || (type & 0x800) != 0) {
            if (info.has("layerList")) scene.add("layerList", info.get("layerList").deepCopy());
        }
        if ((type & 0x1000) != 0) Json.merge(scene, info, "dividerLine");
        if ((type & 0x800) != 0) Json.merge(scene, info, "template");
        if ((type & 0x2000) != 0) scene.add("sceneGfxInfo", Json.obj("sceneGfxId", Json.i(info, "sceneGfxId")));
        Device.normalizeScene(s, scene);
        Reply r = Reply.ok();
        if (live) sceneListChanged(s, r);
        return r;
    }

    private static Reply flag(JsonObject s, String key, int value, String layerKey, int layerId) {
        status(s).addProperty(key, value);
        status(s).addProperty(layerKey, layerId);
        return Reply.ok();
    }

    private static JsonObject layerOf(JsonObject s, JsonObject q) {
        JsonObject scene = scene(s, Json.i(q, "sceneId") != 0 ? Json.i(q, "sceneId") : Json.i(status(s), "currentSceneId"));
        if (scene != null && editing(s) != null && Json.i(editing(s), "id") == Json.i(scene, "id")) scene = editing(s);
        JsonArray layers = scene == null ? new JsonArray() : Json.a(scene, "layerList");
        int n = Json.i(q, "layerId");
        return n >= 0 && n < layers.size() ? layers.get(n).getAsJsonObject() : null;
    }

    private static Reply setLayer(JsonObject s, JsonObject q, String... keys) {
        JsonObject layer = layerOf(s, q);
        if (layer == null) return Reply.result(GONE);
        Json.merge(layer, q, keys);
        return Reply.ok();
    }

    private static Reply selectPtz(JsonObject s, JsonObject q) {
        JsonObject layer = layerOf(s, q);
        if (layer == null) return Reply.result(GONE);
        JsonObject ptz = layer.has("ptzBean") && layer.get("ptzBean").isJsonObject() ? layer.getAsJsonObject("ptzBean") : null;
        s.add("ptzSelect", Json.obj("layerId", Json.i(q, "layerId"), "uuid", ptz == null ? "" : Json.str(ptz, "uuid")));
        return Reply.ok();
    }

    private static Reply pdfPosition(JsonObject s, JsonObject q) {
        JsonObject layer = layerOf(s, q);
        if (layer == null) return Reply.result(GONE);
        layer.addProperty("pdfPosition", Json.i(q, "posititon"));
        return pdfStatus(s, q, layer, Reply.ok());
    }

    /** The PDF state of a layer as the device reports it after a change (60001 type 268435456). */
    private static Reply pdfStatus(JsonObject s, JsonObject q, JsonObject layer, Reply r) {
        JsonObject pdf = Json.o(s, "pdfConfig");
        Json.merge(pdf, Json.obj("sceneId", Json.i(q, "sceneId"), "layerId", Json.i(q, "layerId"),
                "pdfPosition", Json.i(layer, "pdfPosition"), "pdfScale", Json.i(layer, "pdfScaleValue"),
                "pdfScaleMode", Json.i(layer, "pdfScaleMode"), "sourceTotalPageNumber", Json.i(layer, "sourceTotalPageNumber")));
        return r.status(268435456, Json.obj("currentScale", Json.i(pdf, "pdfScale"),
                "pdfPosition", Json.i(pdf, "pdfPosition"), "scaleMode", Json.i(pdf, "pdfScaleMode"),
                "pdfScrollLocation", Json.i(pdf, "pdfScrollLocation"), "totalPageNumber", Json.i(pdf, "sourceTotalPageNumber")));
    }

    /**
     * 10018: scale (5) sets the scale, reset (9) sets 100 %; back/forward/reload change nothing here.
     * On a PDF layer the layer keeps the scale and mode, and the PDF state is reported.
     */
    private static Reply webBrowser(JsonObject s, JsonObject q) {
        int action = Json.i(q, "actionType");
        if (action != 5 && action != 9) return Reply.ok();
        int scale = action == 5 ? Json.i(q, "scale") : 10000;
        JsonObject layer = layerOf(s, q);
        if (layer != null && Json.i(layer, "sourceType") == 13) {
            layer.addProperty("pdfScaleValue", scale);
            layer.addProperty("pdfScaleMode", action == 5 ? Json.i(q, "scaleMode") : 0);
            return pdfStatus(s, q, layer, Reply.ok());
        }
        JsonObject web = Json.o(s, "webBrowser");
        web.addProperty("currentScale", scale);
        return Reply.ok().status(67108864, web.deepCopy());
    }

    private static JsonArray showList(JsonObject s) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Json.a(s, "shows")) {
            JsonObject show = e.getAsJsonObject();
            list.add(Json.obj("id", Json.i(show, "id"), "name", Json.str(show, "name"),
                    "isCurrent", show == currentShow(s) ? 1 : 0, "sceneList", sceneList(s, show)));
        }
        return list;
    }

    private static Reply showsChanged(JsonObject s, Reply r) {
        return r.status(2, Device.arr(Json.obj("currentShowId", Json.i(currentShow(s), "id"))));
    }

    private static Reply addShow(JsonObject s, JsonObject q) {
        JsonObject scene = Json.obj("id", Device.nextId(s), "name", "Scene 1", "type", 0, "template", 2,
                "layerList", Device.arr(Device.layer(s, 1, 3)));
        Device.normalizeScene(s, scene);
        Json.a(s, "shows").add(Json.obj("id", Device.nextId(s), "name", Json.str(q, "name"), "sceneList", Device.arr(scene)));
        return showsChanged(s, Reply.ok());
    }

    private static Reply removeShow(JsonObject s, JsonObject q) {
        JsonArray shows = Json.a(s, "shows");
        int n = Json.indexOf(shows, "id", Json.i(q, "showId"));
        if (n < 0) return Reply.result(GONE);
        if (shows.get(n).getAsJsonObject() == currentShow(s)) return Reply.result(48);
        shows.remove(n);
        return showsChanged(s, Reply.ok());
    }

    private static Reply renameShow(JsonObject s, JsonObject q) {
        JsonObject show = Json.find(Json.a(s, "shows"), "id", Json.i(q, "showId"));
        if (show == null) return Reply.result(GONE);
        show.addProperty("name", Json.str(q, "name"));
        return showsChanged(s, Reply.ok());
    }

    private static Reply switchShow(JsonObject s, JsonObject q) {
        int id = Json.i(q, "showId");
        if (Json.find(Json.a(s, "shows"), "id", id) == null) return Reply.result(GONE);
        status(s).addProperty("currentShowId", id);
        Reply r = Reply.ok().status(4, Json.obj("currentShowId", id));
        return setCurrent(s, firstScene(s), r);
    }
}
