package com.lanlefen.usbfusion.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in (test host only): small JSON helpers the stand-in device uses to read requests and to
 * keep and change its state.
 */
final class Json {
    private Json() {
    }

    /** Builds an object from key/value pairs; values may be numbers, strings, booleans or JSON. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    /** A request body: "" or a non-object (e.g. the JSON string "") reads as an empty object. */
    static JsonObject parse(String json) {
        try {
            JsonElement e = JsonParser.parseString(json == null ? "" : json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static int i(JsonObject o, String key) {
        return (int) num(o, key);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject o(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    static JsonArray a(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The element of a whose field key equals id, or null. */
    static JsonObject find(JsonArray a, String key, long id) {
        for (JsonElement e : a) {
            if (e.isJsonObject() && num(e.getAsJsonObject(), key) == id) return e.getAsJsonObject();
        }
        return null;
    }

    static int indexOf(JsonArray a, String key, long id) {
        for (int n = 0; n < a.size(); n++) {
            if (a.get(n).isJsonObject() && num(a.get(n).getAsJsonObject(), key) == id) return n;
        }
        return -1;
    }

    /** Copies the fields of from over into. */
    static void merge(JsonObject into, JsonObject from, String... keys) {
        for (String k : keys.length == 0 ? from.keySet().toArray(new String[0]) : keys) {
            if (from.has(k)) into.add(k, from.get(k).deepCopy());
        }
    }

    /** Moves element from index to index to (clamped). */
    static void move(JsonArray a, int from, int to) {
        JsonElement e = a.remove(from);
        to = Math.max(0, Math.min(to, a.size()));
        JsonArray rest = new JsonArray();
        for (int n = to; n < a.size(); n++) rest.add(a.get(n));
        while (a.size() > to) a.remove(a.size() - 1);
        a.add(e);
        a.addAll(rest);
    }
}
