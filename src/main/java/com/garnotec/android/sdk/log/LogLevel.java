/*
 * Besides the four levels, keeps one metadata store shared by all constants, grouped by each
 * object's runtime class, which ServiceLog's meta calls fill.
 */
package com.garnotec.android.sdk.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public enum LogLevel {
    INFO, WARNING, ERROR, VERBOSE;

    /**
     * Guarded by synchronizing on the map itself in every accessor.
     */
    private final static HashMap<Class<?>, ArrayList<Object>> meta = new HashMap<Class<?>, ArrayList<Object>>();

    /**
     * Returns this so the call can be used inline as a log level argument.
     */
    public LogLevel putMeta(Object o) { //Write metadata to storage
        synchronized (meta) {
            ArrayList<Object> q = meta.get(o.getClass());
            if (q != null) {
                // Caps each class's list at 50 entries: adding the 51st first removes the oldest,
                // at index 0.
                if (q.size() >= 50) {
                    q.remove(0);
                }
                q.add(o);
            } else {
                meta.put(o.getClass(), new ArrayList<Object>(Collections.singletonList(o)));
            }
            return this;
        }
    }

    /**
     * Looks up the exact class only, not subclasses, and returns null when nothing is stored.
     */
    public List<Object> dropMeta(Class<?> clazz) { //Return and remove metadata of class requested type
        synchronized (meta) {
            return meta.remove(clazz);
        }
    }

    public boolean hasMeta(Class<?> clazz) {
        synchronized (meta) {
            return meta.containsKey(clazz);
        }
    }
}
