// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The process-wide in-memory database: one JSON tree of TreeMaps (children sorted by key) whose
 * leaves are String, Long, Double and Boolean, plus the attached listeners. Writes apply at once;
 * every listener whose (possibly limited) view changed gets its events posted to the main looper.
 * It starts with the server's own data from server-data.json beside this class ("flurry_app_id":
 * the match server's key, in the three-digit form the app decodes; made up for the stand-ins).
 */
final class Repo {

    /** One attached listener. */
    static final class Registration {
        final String path;
        final int limit;
        final Object listener;
        final boolean child;
        final boolean single;
        volatile boolean active = true;

        Registration(String path, int limit, Object listener, boolean child, boolean single) {
            this.path = path;
            this.limit = limit;
            this.listener = listener;
            this.child = child;
            this.single = single;
        }
    }

    private static final Gson GSON = new Gson();
    private static final TreeMap<String, Object> ROOT = new TreeMap<>();
    private static final TreeMap<String, Object> INFO = new TreeMap<>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    static {
        // Only serverTimeOffset, always 0, exists under ".info"; Firebase also offers
        // ".info/connected", which here reads as null, so a listener on it gets a snapshot with no
        // value.
        TreeMap<String, Object> info = new TreeMap<>();
        info.put("serverTimeOffset", 0L);
        INFO.put(".info", info);
        try (Reader in = new InputStreamReader(Repo.class.getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)) {
            ROOT.putAll((Map<String, Object>) fromJson(JsonParser.parseReader(in)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Repo() {
    }

    // ---- paths

    /** "a//b/" -> "a/b"; the root is "". */
    static String normalize(String path) {
        // No key checks are made here, whereas Firebase throws a DatabaseException for paths
        // containing ".", "#", "$", "[" or "]".
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return out.toString();
    }

    static String child(String path, String child) {
        return normalize(path + "/" + child);
    }

    /** Last path segment, null at the root. */
    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // ---- values

    /** Converts what the app writes into tree form; null (or an object without values) means no data. */
    static Object toTree(Object value) {
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        // Gson reads every non-static, non-transient field, private ones included, and ignores
        // getters; Firebase's own mapper uses public getters and public fields, so the same object
        // can be stored as a different tree.
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element.isJsonObject()) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) element).entrySet()) {
                Object child = fromJson(e.getValue());
                if (child != null) map.put(e.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (element.isJsonArray()) {
            TreeMap<String, Object> map = new TreeMap<>();
            JsonArray array = (JsonArray) element;
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = (JsonPrimitive) element;
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return number(p.getAsNumber());
            return p.getAsString();
        }
        return null;
    }

    /** Integral numbers become Long, others Double. */
    private static Object number(Number n) {
        double d = n.doubleValue();
        return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) n.longValue() : (Object) d;
    }

    /** Deep copy of a tree value. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    /** Maps a tree value onto a class through Gson (public fields, String, Long, ...). */
    static <T> T convert(Object value, Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }

    // ---- reading and writing the tree

    @SuppressWarnings("unchecked")
    private static Object read(Map<String, Object> root, String path) {
        Object node = path.startsWith(".info") ? INFO : root;
        if (path.isEmpty()) return node;
        for (String part : path.split("/")) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
        }
        return node;
    }

    /** Copy of the current value at path (null when there is none). */
    static synchronized Object read(String path) {
        return copy(read(ROOT, path));
    }

    @SuppressWarnings("unchecked")
    private static void put(String path, Object value) {
        if (path.isEmpty()) {
            ROOT.clear();
            if (value instanceof Map) ROOT.putAll((Map<String, Object>) value);
            return;
        }
        String[] parts = path.split("/");
        Map<String, Object> node = ROOT;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
        prune(ROOT, parts, 0);
    }

    /** Removes maps left empty along the path (Firebase keeps no empty nodes). */
    @SuppressWarnings("unchecked")
    private static void prune(Map<String, Object> node, String[] parts, int i) {
        Object child = node.get(parts[i]);
        if (!(child instanceof Map)) return;
        if (i + 1 < parts.length) prune((Map<String, Object>) child, parts, i + 1);
        if (((Map<String, Object>) child).isEmpty()) node.remove(parts[i]);
    }

    /** Applies tree values at absolute paths, then posts the events of every listener that sees a change. */
    @SuppressWarnings("unchecked")
    static synchronized void write(Map<String, Object> updates) {
        Map<String, Object> before = (Map<String, Object>) copy(ROOT);
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            put(e.getKey(), copy(e.getValue()));
        }
        for (Registration r : new ArrayList<>(REGISTRATIONS)) {
            Object oldView = view(read(before, r.path), r.limit);
            Object newView = view(read(ROOT, r.path), r.limit);
            if (Objects.equals(oldView, newView)) continue;
            if (r.child) {
                postChildEvents(r, oldView, newView);
            } else {
                postValue(r, newView);
            }
        }
    }

    static void write(String path, Object treeValue) {
        write(Collections.singletonMap(path, treeValue));
    }

    /** What a query sees: with limitToLast(n) only the last n children by key. */
    @SuppressWarnings("unchecked")
    private static Object view(Object value, int limit) {
        if (limit <= 0 || !(value instanceof TreeMap)) return value;
        TreeMap<String, Object> map = (TreeMap<String, Object>) value;
        if (map.size() <= limit) return map;
        List<String> keys = new ArrayList<>(map.keySet());
        return new TreeMap<>(map.tailMap(keys.get(keys.size() - limit)));
    }

    // ---- listeners and events

    static synchronized void add(Registration r) {
        REGISTRATIONS.add(r);
        Object current = view(read(ROOT, r.path), r.limit);
        if (r.child) {
            postChildEvents(r, null, current);
        } else {
            postValue(r, current);
        }
    }

    static synchronized void remove(String path, Object listener) {
        for (Registration r : new ArrayList<>(REGISTRATIONS)) {
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                REGISTRATIONS.remove(r);
            }
        }
    }

    private static synchronized void finishSingle(Registration r) {
        r.active = false;
        REGISTRATIONS.remove(r);
    }

    private static void postValue(Registration r, Object value) {
        final ValueEventListener listener = (ValueEventListener) r.listener;
        final DataSnapshot snapshot = new DataSnapshot(r.path, copy(value));
        post(r, new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void postChildEvents(Registration r, Object oldValue, Object newValue) {
        final ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> oldChildren = oldValue instanceof Map ? (Map<String, Object>) oldValue
                : Collections.<String, Object>emptyMap();
        Map<String, Object> newChildren = newValue instanceof Map ? (Map<String, Object>) newValue
                : Collections.<String, Object>emptyMap();
        for (Map.Entry<String, Object> e : oldChildren.entrySet()) {
            if (newChildren.containsKey(e.getKey())) continue;
            final DataSnapshot snapshot = new DataSnapshot(child(r.path, e.getKey()), copy(e.getValue()));
            post(r, new Runnable() {
                @Override
                public void run() {
                    listener.onChildRemoved(snapshot);
                }
            });
        }
        String previous = null;
        for (Map.Entry<String, Object> e : newChildren.entrySet()) {
            final String previousKey = previous;
            final DataSnapshot snapshot = new DataSnapshot(child(r.path, e.getKey()), copy(e.getValue()));
            if (!oldChildren.containsKey(e.getKey())) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!oldChildren.get(e.getKey()).equals(e.getValue())) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = e.getKey();
        }
    }

    /** Delivers on the main looper unless the listener was removed (or its single event was used) meanwhile. */
    static void post(final Registration r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r != null) {
                    if (!r.active) return;
                    if (r.single) finishSingle(r);
                }
                event.run();
            }
        });
    }
}
