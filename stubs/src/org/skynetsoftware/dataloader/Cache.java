// Working replacement of org.skynetsoftware.dataloader's Cache, written from its callers: one process-wide
// instance per cache class.
package org.skynetsoftware.dataloader;

import java.util.HashMap;
import java.util.Map;

public abstract class Cache {
    private static final Map<Class<?>, Cache> INSTANCES = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <C extends Cache> C getInstance(Class<C> type) {
        Cache cache = INSTANCES.get(type);
        if (cache == null) {
            try {
                cache = type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            INSTANCES.put(type, cache);
        }
        return (C) cache;
    }

    public abstract void addToCache(String key, Object value);

    /** null when nothing is cached under key. */
    public abstract Object getFromCache(String key);
}
