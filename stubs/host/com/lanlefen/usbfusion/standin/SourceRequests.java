/*
 * register fills the shared handler map with request codes. Each handler reads and changes the
 * device state s according to the request q and returns a Reply with a result code, optional info
 * and the pushed notifications. Sources with ids below 2000 cannot be deleted, and new ones get
 * the next id above every source and music source. Music playback is kept as state alone: step
 * wraps round the playlist with floorMod, so with three entries, +1 from the last gives the first,
 * and -1 when the current track is not listed (index -1) gives index 1. albumPage reads the album
 * from its end, so with five items and pageSize 2, page 1 returns the items at indexes 2 and 1.
 */
package com.lanlefen.usbfusion.standin;

import static com.lanlefen.usbfusion.standin.Device.currentShow;
import static com.lanlefen.usbfusion.standin.Device.resource;
import static com.lanlefen.usbfusion.standin.Device.sceneListChanged;
import static com.lanlefen.usbfusion.standin.Device.status;
import static com.lanlefen.usbfusion.standin.SceneRequests.GONE;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device.Handler;
import com.lanlefen.usbfusion.standin.Device.Reply;

import java.net.URI;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in (test host only): the stand-in device's answers to source, thumbnail, music, note and
 * album/record requests, from its state; each change is also pushed as the notification that
 * describes it.
 */
final class SourceRequests {
    private SourceRequests() {
    }

    static void register(Map<Integer, Handler> h) {
        h.put(20002, (s, q) -> list(Json.a(s, "resources")));
        h.put(20004, (s, q) -> list(byIds(s, "bgLayerSources")));
        h.put(30000, (s, q) -> list(byIds(s, "noteBgSources")));
        h.put(20008, (s, q) -> list(ofType(s, 14)));
        h.put(61000, (s, q) -> Reply.ok().put("info", Json.obj("sceneList", Json.a(s, "osdList"), "totalCount",
                Json.a(s, "osdList").size(), "pageIndex", 0)));
        h.put(61001, (s, q) -> {
            status(s).addProperty("osdId", Json.i(q, "osdId"));
            return Reply.ok().status(33554432, Json.obj("osdId", Json.i(q, "osdId")));
        });
        h.put(1009, SourceRequests::thumb);
        h.put(20001, SourceRequests::find);
        h.put(20000, (s, q) -> importSource(s, q, Json.i(q, "sourceType"), null));
        h.put(20005, (s, q) -> importSource(s, q, 11, "bgLayerSources"));
        h.put(30005, (s, q) -> importSource(s, q, 7, "noteBgSources"));
        h.put(20006, (s, q) -> Reply.ok());
        h.put(20007, SourceRequests::importWeb);
        h.put(20010, SourceRequests::renameWeb);
        h.put(20011, SourceRequests::deleteSource);
        h.put(20012, SourceRequests::checkSource);
        h.put(1014, (s, q) -> Reply.ok().put("info", Json.obj("musicList", byIds(s, "musicPlaylist"),
                "totalCount", Json.a(s, "musicPlaylist").size(), "pageIndex", 0)));
        h.put(20003, (s, q) -> list(Json.a(s, "musicSources")));
        h.put(1015, (s, q) -> play(s, Json.i(q, "musicId"), 1));
        h.put(1016, (s, q) -> play(s, Json.i(music(s), "currentMusicId"), Json.i(q, "status")));
        h.put(1017, (s, q) -> {
            music(s).addProperty("progress", Json.i(q, "progress"));
            return musicStatus(s, Reply.ok());
        });
        h.put(1018, (s, q) -> {
            music(s).addProperty("policy", Json.i(q, "musicPolicy"));
            JsonObject m = music(s);
            return Reply.ok().status(256, Json.obj("status", Json.i(m, "status"), "duration", Json.i(m, "duration"),
                    "progress", Json.i(m, "progress"), "musicId", Json.i(m, "currentMusicId"), "policy", Json.i(m, "policy")));
        });
        h.put(1020, (s, q) -> step(s, 1));
        h.put(1021, (s, q) -> step(s, -1));
        h.put(1022, SourceRequests::addMusic);
        h.put(1023, SourceRequests::removeMusic);
        h.put(1024, (s, q) -> {
            JsonArray list = Json.a(s, "musicPlaylist");
            int n = indexOfId(list, Json.i(q, "musicId"));
            if (n < 0) return Reply.result(GONE);
            Json.move(list, n, Json.i(q, "position"));
            return Reply.ok().status(128, Json.obj());
        });
        h.put(30001, (s, q) -> {
            status(s).addProperty("noteEditing", 1);
            return Reply.ok();
        });
        h.put(30002, (s, q) -> {
            status(s).addProperty("noteEditing", 0);
            return Reply.ok();
        });
        h.put(30003, (s, q) -> Reply.ok().put("info", Json.o(s, "annotationStatus")));
        h.put(30004, SourceRequests::noteThumb);
        h.put(30006, (s, q) -> Reply.ok());
        h.put(30007, SourceRequests::addNote);
        h.put(30009, (s, q) -> Reply.ok());
        h.put(60003, (s, q) -> Reply.ok().put("info", Json.obj("encoding", "base64", "data", Json.str(s, "primitiveSet"))));
        h.put(40000, SourceRequests::albumPage);
        h.put(40001, SourceRequests::removeAlbumItems);
        h.put(40002, SourceRequests::startRecord);
        h.put(40003, SourceRequests::stopRecord);
        h.put(40004, (s, q) -> albumAdd(s, 1, "png", Reply.ok()));
    }

    private static Reply list(JsonArray items) {
        return Reply.ok().put("info", Json.obj("totalCount", items.size(), "pageIndex", 0, "sourceList", items));
    }

    /** The resources (or music sources) whose ids are listed in state field key. */
    private static JsonArray byIds(JsonObject s, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement id : Json.a(s, key)) {
            JsonObject r = resource(s, id.getAsLong());
            if (r != null) out.add(r);
        }
        return out;
    }

    private static JsonArray ofType(JsonObject s, int type) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.a(s, "resources")) {
            if (Json.i(e.getAsJsonObject(), "type") == type) out.add(e);
        }
        return out;
    }

    private static int indexOfId(JsonArray ids, long id) {
        for (int n = 0; n < ids.size(); n++) {
            if (ids.get(n).getAsLong() == id) return n;
        }
        return -1;
    }

    /** 1009: the thumbnail of a source, a Base64 PNG ("" for sources without a picture). */
    private static Reply thumb(JsonObject s, JsonObject q) {
        int id = Json.i(q, "sourceId");
        JsonObject r = resource(s, id);
        boolean picture = r != null && Json.i(r, "type") != 6 && Json.i(r, "type") != 3 && Json.i(r, "type") != 4
                && Json.i(r, "type") != 5 && Json.i(r, "type") != 9;
        String data = picture ? Base64.getEncoder().encodeToString(Device.thumbnail(id)) : "";
        return Reply.result(r == null ? GONE : 0).put("info", Json.obj("sourceId", id,
                "pdfPosition", Json.i(q, "pdfPosition"), "showId", Json.i(q, "showId"),
                "thumbnail", Json.obj("data", data, "encoding", "png", "status", 0)));
    }

    private static Reply find(JsonObject s, JsonObject q) {
        JsonObject device = Json.o(s, "device");
        if (Json.num(q, "fileSize") > Json.num(device, "diskFreeSize") * 1024) {
            return Reply.result(29).put("info", Json.obj("find", 0));
        }
        JsonObject found = byMd5(s, Json.str(q, "md5"));
        return Reply.ok().put("info", found == null ? Json.obj("find", 0) : Json.obj("find", 1, "source", found));
    }

    private static JsonObject byMd5(JsonObject s, String md5) {
        for (String key : new String[]{"resources", "musicSources"}) {
            for (JsonElement e : Json.a(s, key)) {
                if (!md5.isEmpty() && md5.equals(Json.str(e.getAsJsonObject(), "md5"))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * 20000/20005/30005: turns an uploaded file (by MD5) into a source of the given type; listKey
     * names the id list it joins as well (layer backgrounds, note backgrounds).
     */
    static Reply importSource(JsonObject s, JsonObject q, int type, String listKey) {
        String md5 = Json.str(q, "md5");
        JsonObject known = byMd5(s, md5);
        if (known != null) return Reply.result(7).put("info", known);
        if (!Json.o(s, "uploads").has(md5)) return Reply.result(5);
        int id = userSourceId(s);
        String name = Json.str(q, "fileName");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        JsonObject r = Json.obj("id", id, "type", type, "name", name, "md5", md5, "width", 1920, "height", 1080,
                "size", Json.num(Json.o(Json.o(s, "uploads"), md5), "size"),
                "createTime", System.currentTimeMillis() / 1000, "thumbPath", "thumb/" + id + ".png",
                "filePath", "file/" + id + ext);
        if (type == 6) {
            Json.a(s, "musicSources").add(Json.obj("id", id, "title", name, "name", name, "artist", "",
                    "duration", 0, "filePath", "file/" + id + ext, "type", 6, "md5", md5));
            return Reply.ok().put("info", resource(s, id)).status(32, Json.obj());
        }
        Json.a(s, "resources").add(r);
        if (listKey != null) Json.a(s, listKey).add(id);
        return Reply.ok().put("info", r).status(65536, r);
    }

    /** The id of a source the user adds: above every source's, and 2000 or more (lower ids are the device's own). */
    private static int userSourceId(JsonObject s) {
        int id = 2000;
        for (String key : new String[]{"resources", "musicSources"}) {
            for (JsonElement e : Json.a(s, key)) id = Math.max(id, Json.i(e.getAsJsonObject(), "id") + 1);
        }
        return id;
    }

    private static Reply importWeb(JsonObject s, JsonObject q) {
        String url = Json.str(q, "url");
        String host;
        try {
            host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        if (host == null) return Reply.result(4);
        JsonObject r = Json.obj("id", userSourceId(s), "type", 14, "name", host, "url", url, "homeUrl", url);
        Json.a(s, "resources").add(r);
        return Reply.ok().notify(20009, Json.obj("result", 0, "httpStatus", 200, "url", url, "sourceInfo", r));
    }

    private static Reply renameWeb(JsonObject s, JsonObject q) {
        JsonObject r = resource(s, Json.i(q, "sourceId"));
        if (r == null) return Reply.result(GONE);
        r.addProperty("name", Json.str(q, "url"));
        return Reply.ok().status(262144, r);
    }

    private static boolean inUse(JsonObject s, long id) {
        for (JsonObject scene : Device.allScenes(s)) {
            for (JsonElement l : Json.a(scene, "layerList")) {
                if (Json.num(l.getAsJsonObject(), "sourceId") == id) return true;
            }
        }
        return false;
    }

    private static Reply deleteSource(JsonObject s, JsonObject q) {
        int id = Json.i(q, "sourceId");
        JsonArray list = Json.a(s, Json.i(q, "sourceType") == 6 ? "musicSources" : "resources");
        int n = Json.indexOf(list, "id", id);
        if (n < 0 || id < 2000) return Reply.result(GONE);
        list.remove(n);
        for (String key : new String[]{"bgLayerSources", "noteBgSources", "musicPlaylist"}) {
            JsonArray ids = Json.a(s, key);
            int k = indexOfId(ids, id);
            if (k >= 0) ids.remove(k);
        }
        return Reply.ok().status(131072, Json.obj("id", id));
    }

    /** 20012: result 0 when the source exists; useStatus 1 when a scene shows it. */
    private static Reply checkSource(JsonObject s, JsonObject q) {
        int id = Json.i(q, "sourceId");
        if (resource(s, id) == null) return Reply.result(GONE);
        return Reply.ok().put("useStatus", inUse(s, id) ? 1 : 0);
    }

    private static JsonObject music(JsonObject s) {
        return Json.o(s, "musicStatus");
    }

    private static Reply musicStatus(JsonObject s, Reply r) {
        JsonObject m = music(s);
        return r.notify(1019, Json.obj("musicId", Json.i(m, "currentMusicId"), "status", Json.i(m, "status"),
                "duration", Json.i(m, "duration"), "progress", Json.i(m, "progress")));
    }

    private static Reply play(JsonObject s, int musicId, int playing) {
        JsonObject info = resource(s, musicId);
        if (info == null || indexOfId(Json.a(s, "musicPlaylist"), musicId) < 0) return Reply.result(GONE);
        JsonObject m = music(s);
        if (Json.i(m, "currentMusicId") != musicId) m.addProperty("progress", 0);
        m.addProperty("currentMusicId", musicId);
        m.addProperty("duration", Json.i(info, "duration"));
        m.addProperty("status", playing);
        return musicStatus(s, Reply.ok());
    }

    private static Reply step(JsonObject s, int by) {
        JsonArray list = Json.a(s, "musicPlaylist");
        if (list.size() == 0) return Reply.result(GONE);
        int n = indexOfId(list, Json.i(music(s), "currentMusicId"));
        return play(s, list.get(Math.floorMod(n + by, list.size())).getAsInt(), 1);
    }

    private static Reply addMusic(JsonObject s, JsonObject q) {
        int id = Json.i(q, "musicId");
        if (resource(s, id) == null) return Reply.result(GONE);
        if (indexOfId(Json.a(s, "musicPlaylist"), id) < 0) Json.a(s, "musicPlaylist").add(id);
        return Reply.ok().status(128, Json.obj());
    }

    private static Reply removeMusic(JsonObject s, JsonObject q) {
        int id = Json.i(q, "musicId");
        JsonArray list = Json.a(s, "musicPlaylist");
        int n = indexOfId(list, id);
        if (n < 0) return Reply.result(GONE);
        list.remove(n);
        Reply r = Reply.ok().status(128, Json.obj());
        if (Json.i(music(s), "currentMusicId") == id) {
            Json.merge(music(s), Json.obj("currentMusicId", 0, "progress", 0, "status", 0, "duration", 0));
            musicStatus(s, r);
        }
        return r;
    }

    /** 30004: the note picture, or data "" when the app's copy (modificationTime) is current. */
    private static Reply noteThumb(JsonObject s, JsonObject q) {
        int id = Json.i(q, "sceneId");
        JsonObject scene = Device.scene(s, id);
        long time = Json.num(Json.o(s, "noteThumbTimes"), String.valueOf(id));
        if (time == 0) time = 1;
        String data = scene == null || Json.num(q, "modificationTime") == time ? ""
                : Base64.getEncoder().encodeToString(Device.thumbnail(id));
        return Reply.result(scene == null ? GONE : 0).put("info", Json.obj("sceneId", id,
                "isThumbnail", Json.i(q, "isThumbnail"),
                "thumbnail", Json.obj("encoding", "png", "modificationTime", time, "data", data)));
    }

    private static Reply addNote(JsonObject s, JsonObject q) {
        int bg = Json.i(q, "bgSourceId") != 0 ? Json.i(q, "bgSourceId") : Json.i(status(s), "defaultNoteBgId");
        JsonObject note = Json.obj("id", Device.nextId(s), "name", "", "type", 4, "template", 2,
                "layerList", Device.arr(Device.layer(s, bg, 7)));
        Device.normalizeScene(s, note);
        Json.a(currentShow(s), "sceneList").add(note);
        Reply r = Reply.ok().put("info", note);
        sceneListChanged(s, r);
        // the device tells the app that the new note's picture is ready (30008)
        return r.notify(30008, Json.obj("noteId", Json.i(note, "id")));
    }

    /** 40000: one page of the album, newest first, with the exact total. */
    private static Reply albumPage(JsonObject s, JsonObject q) {
        JsonArray album = Json.a(s, "album");
        int size = Math.max(1, Json.i(q, "pageSize"));
        int index = Json.i(q, "pageIndex");
        JsonArray items = new JsonArray();
        for (int n = index * size; n < Math.min(album.size(), (index + 1) * size); n++) {
            items.add(album.get(album.size() - 1 - n));
        }
        return Reply.ok().put("info", Json.obj("totalCount", album.size(), "pageIndex", index, "items", items));
    }

    /** 40001: while it records the device is busy and asks (11) until the request is forced. */
    private static Reply removeAlbumItems(JsonObject s, JsonObject q) {
        if (Json.i(Json.o(s, "recordStatus"), "recording") == 1 && Json.i(q, "force") == 0) return Reply.result(11);
        JsonArray album = Json.a(s, "album");
        boolean removed = false;
        for (String id : Json.str(q, "ids").split(",")) {
            int n = id.trim().isEmpty() ? -1 : Json.indexOf(album, "id", Long.parseLong(id.trim()));
            if (n >= 0) {
                album.remove(n);
                removed = true;
            }
        }
        if (!removed) return Reply.result(GONE);
        return Reply.ok().notify(40005, Json.obj()).status(64, Json.obj());
    }

    /** Adds a recording or screenshot to the album and tells it (40005, 60001 type 64). */
    private static Reply albumAdd(JsonObject s, int type, String ext, Reply r) {
        int id = Device.nextId(s);
        Json.a(s, "album").add(Json.obj("id", id, "type", type, "name", (type == 1 ? "shot-" : "record-") + id + "." + ext,
                "width", 1920, "height", 1080, "createTime", System.currentTimeMillis() / 1000, "size", 4096,
                "thumbPath", "album/thumb/" + id + ".png", "filePath", "album/" + id + "." + ext));
        return r.notify(40005, Json.obj()).status(64, Json.obj());
    }

    private static Reply startRecord(JsonObject s, JsonObject q) {
        JsonObject rec = Json.o(s, "recordStatus");
        if (Json.i(rec, "recording") == 1) return Reply.result(7);
        if (Json.num(Json.o(s, "device"), "diskFreeSize") <= 0) return Reply.result(8);
        Json.merge(rec, Json.obj("recording", 1, "recordState", 1, "timeRecording", 0,
                "startTimestamp", System.currentTimeMillis() / 1000));
        Json.o(s, "device").addProperty("deviceWorkingStatus", 1);
        return Reply.ok().notify(40006, rec).status(1073741824, Json.obj("deviceWorkingStatus", 1));
    }

    private static Reply stopRecord(JsonObject s, JsonObject q) {
        JsonObject rec = Json.o(s, "recordStatus");
        if (Json.i(rec, "recording") == 0) return Reply.result(GONE);
        Json.merge(rec, Json.obj("recording", 0, "recordState", 0));
        Json.o(s, "device").addProperty("deviceWorkingStatus", 0);
        Reply r = Reply.ok().notify(40006, rec).status(1073741824, Json.obj("deviceWorkingStatus", 0));
        return albumAdd(s, 2, "mp4", r);
    }
}
