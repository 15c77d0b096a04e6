// Stand-in for the Firebase Realtime Database (not served): the children of a location, ordered by key or by a child's value and limited to a range.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Object start;
    private final Object end;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object start, Object end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) { return new Query(database, path, child, start, end); }

    /**
     * Firebase also gives startAt, endAt and equalTo number and boolean bounds and a second
     * argument for the key; only string bounds exist here.
     */
    public Query startAt(String value) { return new Query(database, path, orderBy, value, end); }

    public Query endAt(String value) { return new Query(database, path, orderBy, start, value); }

    public Query equalTo(String value) { return new Query(database, path, orderBy, value, value); }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(this, listener, null, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(this, null, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(this, null, listener, true);
    }

    public void removeEventListener(ChildEventListener listener) { database.unregister(listener); }

    public void removeEventListener(ValueEventListener listener) { database.unregister(listener); }

    /** The children in query order, each with its key and value. */
    List<Map.Entry<String, Object>> children(Object node) {
        List<Map.Entry<String, Object>> result = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                result.add(new java.util.AbstractMap.SimpleImmutableEntry<>((String) e.getKey(), e.getValue()));
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) != null) result.add(new java.util.AbstractMap.SimpleImmutableEntry<>(String.valueOf(i), list.get(i)));
        }
        List<Map.Entry<String, Object>> inRange = new ArrayList<>();
        for (Map.Entry<String, Object> e : result) {
            Object v = orderValue(e);
            if ((start == null || compare(v, start) >= 0) && (end == null || compare(v, end) <= 0)) inRange.add(e);
        }
        Collections.sort(inRange, new Comparator<Map.Entry<String, Object>>() {
            @Override public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = Query.compare(orderValue(a), orderValue(b));
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        return inRange;
    }

    /** The query's value: the whole node, or only the children in range, in order. */
    Object value(Object node) {
        if (orderBy == null && start == null && end == null) return node;
        Map<String, Object> value = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children(node)) value.put(e.getKey(), e.getValue());
        return value.isEmpty() ? null : value;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        // Firebase orders keys that parse as 32-bit integers first, numerically; here keys compare
        // as plain strings, both as order values and as tie-breakers, so "10" sorts before "2".
        return orderBy == null ? child.getKey() : FirebaseDatabase.get(child.getValue(), Arrays.asList(orderBy.split("/")));
    }

    // Firebase's order of values: null, false, true, numbers, strings, then objects.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
