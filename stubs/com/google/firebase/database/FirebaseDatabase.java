// Stand-in for the Firebase Realtime Database (not served): one in-memory tree per app; listeners get child and value events on the main looper, as Firebase delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.FirebaseApp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<FirebaseApp, FirebaseDatabase> instances = new HashMap<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private Object root;
    private long lastPushTime;
    private final int[] lastRandom = new int[12];

    private static class Registration {
        Query query;
        ChildEventListener childListener;
        ValueEventListener valueListener;
        boolean single;
        boolean active = true;
        List<Map.Entry<String, Object>> children = Collections.emptyList();
        Object value;
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = instances.get(app);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(app, database);
        }
        return database;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, Collections.<String>emptyList()); }

    /** The data is held in memory, so the database is always online. */
    public void goOnline() { }

    synchronized void register(Query query, ChildEventListener childListener, ValueEventListener valueListener, boolean single) {
        Registration r = new Registration();
        r.query = query;
        r.childListener = childListener;
        r.valueListener = valueListener;
        r.single = single;
        registrations.add(r);
        deliver(r, true);
    }

    /**
     * Firebase removes a listener only from the query it is removed through; this stub drops it
     * from every query it was added to.
     */
    synchronized void unregister(Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.childListener == listener || r.valueListener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    synchronized void write(final DatabaseReference ref, Object value, final DatabaseReference.CompletionListener listener) {
        root = set(root, ref.path, 0, normalize(value));
        for (Registration r : new ArrayList<>(registrations)) deliver(r, false);
        // Firebase calls this once the server confirms the write; here it is posted at once with
        // no error.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override public void run() { listener.onComplete(null, ref); }
            });
        }
    }

    // Posts the events that take the listener from the data it last saw to the current data. The
    // client replays them in order (each child after its previous sibling), so its list ends equal
    // to the new one.
    private void deliver(final Registration r, boolean initial) {
        Object node = get(root, r.query.path);
        if (r.valueListener != null) {
            final Object value = r.query.value(node);
            if (initial || !equal(value, r.value)) {
                r.value = value;
                if (r.single) registrations.remove(r);
                final DataSnapshot snapshot = new DataSnapshot(r.query.path.isEmpty() ? null : r.query.path.get(r.query.path.size() - 1), value);
                post(r, new Runnable() {
                    @Override public void run() { r.valueListener.onDataChange(snapshot); }
                });
            }
            return;
        }
        List<Map.Entry<String, Object>> next = r.query.children(node);
        Map<String, Object> old = new HashMap<>();
        List<String> client = new ArrayList<>();
        for (Map.Entry<String, Object> e : r.children) {
            old.put(e.getKey(), e.getValue());
            client.add(e.getKey());
        }
        Map<String, Object> now = new HashMap<>();
        for (Map.Entry<String, Object> e : next) now.put(e.getKey(), e.getValue());
        for (Map.Entry<String, Object> e : r.children) {
            if (!now.containsKey(e.getKey())) {
                client.remove(e.getKey());
                final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(r, new Runnable() {
                    @Override public void run() { r.childListener.onChildRemoved(snapshot); }
                });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : next) {
            final String key = e.getKey();
            final String prev = previous;
            final DataSnapshot snapshot = new DataSnapshot(key, e.getValue());
            previous = key;
            if (!old.containsKey(key)) {
                client.add(prev == null ? 0 : client.indexOf(prev) + 1, key);
                post(r, new Runnable() {
                    @Override public void run() { r.childListener.onChildAdded(snapshot, prev); }
                });
            } else if (!equal(old.get(key), e.getValue())) {
                int from = client.indexOf(key);
                client.remove(from);
                int to = prev == null ? 0 : client.indexOf(prev) + 1;
                client.add(to, key);
                if (from != to) {
                    post(r, new Runnable() {
                        @Override public void run() { r.childListener.onChildMoved(snapshot, prev); }
                    });
                }
                post(r, new Runnable() {
                    @Override public void run() { r.childListener.onChildChanged(snapshot, prev); }
                });
            }
        }
        r.children = next;
    }

    private void post(final Registration r, final Runnable event) {
        handler.post(new Runnable() {
            @Override public void run() { if (r.active) event.run(); }
        });
    }

    // Push keys: 8 characters of the time in ms, then 12 random ones, increased by one when two
    // keys are made in the same ms, so keys sort in the order they were made.
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--) {
            time[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        StringBuilder key = new StringBuilder(new String(time));
        for (int r : lastRandom) key.append(PUSH_CHARS.charAt(r));
        return key.toString();
    }

    static Object get(Object node, List<String> path) {
        for (String segment : path) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(segment);
            } else if (node instanceof List && segment.matches("\\d+") && Integer.parseInt(segment) < ((List<?>) node).size()) {
                node = ((List<?>) node).get(Integer.parseInt(segment));
            } else {
                return null;
            }
        }
        return node;
    }

    // Copy on write: the nodes on the path are copied, so earlier snapshots never change.
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        // Writing under a list turns it into a map with keys "0", "1" and so on; Firebase reads
        // such integer keys back as a list when most slots are filled, while this stub keeps the
        // map.
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int j = 0; j < list.size(); j++) if (list.get(j) != null) map.put(String.valueOf(j), list.get(j));
        }
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i)); else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    // Values are stored as Firebase holds them: maps without null children, lists, Long for whole
    // numbers, Double, Boolean and String; an empty map or list is no data.
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(normalize(item));
            return list.isEmpty() ? null : list;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
            return d;
        }
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Firebase's setValue also accepts other objects, mapping their public fields and getters;
        // this stub refuses them.
        throw new IllegalArgumentException("Firebase cannot store " + value.getClass().getName());
    }

    private static boolean equal(Object a, Object b) { return a == null ? b == null : a.equals(b); }
}
