/*
 * Stand-in for com.google.firebase.database.DataSnapshot (firebase-database isn't served): a copy of one
 * node of the local JSON tree, taken when the event was raised.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return key;
    }

    /** A LinkedHashMap, ArrayList, String, Long, Double or Boolean, or null when there is no node. */
    public Object getValue() {
        return value;
    }

    /** A map's entries in order, or a list's non-null elements keyed by their index. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return children;
    }
}
