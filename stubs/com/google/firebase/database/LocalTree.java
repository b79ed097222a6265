/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which isn't served:
 * the one JSON tree that every FirebaseDatabase opens, kept in memory.
 *
 * Settings (Java system properties, read when the tree is first opened):
 *   firebase.database.file     the JSON file the tree is loaded from, and saved to after each write
 *                              (point it at a copy of the seed). Unset: the tree starts empty and lives
 *                              in memory only; set to a missing file: it starts empty and the file is
 *                              made by the first write.
 *   firebase.database.content  a base URL (e.g. http://127.0.0.1:8080; a trailing "/" is dropped) that
 *                              replaces each "{{CONTENT}}" in the file's text when it is loaded, so the
 *                              seed's "{{CONTENT}}/video.mp4" becomes http://127.0.0.1:8080/video.mp4.
 * Values are held as the library hands them out: LinkedHashMap, ArrayList, String, Long (whole
 * numbers), Double (other numbers) and Boolean. As in the library, an empty map or list is no node.
 * A file that can't be read or parsed leaves the tree unusable: reads end in onCancelled, writes fail.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class LocalTree {
    static final String FILE_PROPERTY = "firebase.database.file";
    static final String CONTENT_PROPERTY = "firebase.database.content";
    static final String CONTENT_TOKEN = "{{CONTENT}}";

    // Ascending in ASCII, so keys made later sort after earlier ones.
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Random random = new Random();
    private final List<Watch> watches = new ArrayList<>();
    private final File file;
    private Object root;
    private String loadError;
    private long lastKeyTime;
    private int keySequence;

    private static final class Watch {
        final List<String> path;
        final ValueEventListener listener;

        Watch(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    LocalTree() {
        String fileName = System.getProperty(FILE_PROPERTY);
        file = fileName == null || fileName.isEmpty() ? null : new File(fileName);
        if (file != null && file.exists()) {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String content = System.getProperty(CONTENT_PROPERTY);
                if (content != null) text = text.replace(CONTENT_TOKEN, content.replaceAll("/+$", ""));
                root = fromJson(JsonParser.parseString(text));
            } catch (Exception e) {
                loadError = "Can't read " + file + ": " + e.getMessage();
            }
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    synchronized void read(List<String> path, ValueEventListener listener, boolean keepListening) {
        if (keepListening) watches.add(new Watch(path, listener));
        deliver(path, listener);
    }

    synchronized Task<Void> write(List<String> path, Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (loadError != null) {
            source.setException(new IOException(loadError));
            return source.getTask();
        }
        root = with(root, path, 0, fromJson(gson.toJsonTree(value)));
        try {
            if (file != null) Files.write(file.toPath(), gson.toJson(root).getBytes(StandardCharsets.UTF_8));
            source.setResult(null);
        } catch (IOException e) {
            source.setException(e);
        }
        for (Watch watch : watches) {
            if (overlaps(watch.path, path)) deliver(watch.path, watch.listener);
        }
        return source.getTask();
    }

    synchronized String newKey() {
        long now = System.currentTimeMillis();
        keySequence = now == lastKeyTime ? keySequence + 1 : 0;
        lastKeyTime = now;
        StringBuilder key = new StringBuilder();
        appendDigits(key, now, 8);
        appendDigits(key, keySequence, 4);
        appendDigits(key, random.nextLong(), 8);
        return key.toString();
    }

    private static void appendDigits(StringBuilder key, long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            key.append(KEY_CHARS.charAt((int) ((value >>> (6 * i)) & 63)));
        }
    }

    /** The snapshot is taken now; the listener hears it on the main thread. */
    private void deliver(List<String> path, ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (loadError != null) {
            DatabaseError error = new DatabaseError(loadError);
            main.post(() -> listener.onCancelled(error));
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(get(path)));
        main.post(() -> listener.onDataChange(snapshot));
    }

    /** A write at one path changes what is seen at the same path, above it and below it. */
    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(key);
            } else if (node instanceof List && index(node, key) >= 0 && index(node, key) < ((List<?>) node).size()) {
                node = ((List<?>) node).get(index(node, key));
            } else {
                return null;
            }
        }
        return node;
    }

    /** The index a key names in a list, the list's size to append, or -1. */
    private static int index(Object node, String key) {
        if (!(node instanceof List) || !key.matches("\\d{1,9}")) return -1;
        int index = Integer.parseInt(key);
        return index <= ((List<?>) node).size() ? index : -1;
    }

    /** Returns node with value put at path[i..]; a list that can't take the key becomes a map. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        String key = path.get(i);
        int index = index(node, key);
        if (index >= 0) {
            List<Object> list = (List<Object>) node;
            boolean append = index == list.size();
            Object child = with(append ? null : list.get(index), path, i + 1, value);
            if (!append) list.set(index, child);
            else if (child != null) list.add(child);
            for (Object element : list) {
                if (element != null) return list;
            }
            return null;
        }
        Map<String, Object> map;
        if (node instanceof Map) {
            map = (Map<String, Object>) node;
        } else {
            map = new LinkedHashMap<>();
            if (node instanceof List) {
                List<Object> list = (List<Object>) node;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j) != null) map.put(String.valueOf(j), list.get(j));
                }
            }
        }
        Object child = with(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (node instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<Object>) node) list.add(copy(element));
            return list;
        }
        return node;
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Object value = fromJson(entry.getValue());
                if (value != null) map.put(entry.getKey(), value);
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            boolean empty = true;
            for (JsonElement element : json.getAsJsonArray()) {
                Object value = fromJson(element);
                empty &= value == null;
                list.add(value);
            }
            return empty ? null : list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
