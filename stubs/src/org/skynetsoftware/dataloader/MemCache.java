// Working replacement of org.skynetsoftware.dataloader's MemCache, written from its callers: an in-memory cache.
package org.skynetsoftware.dataloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemCache extends Cache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    @Override
    public void addToCache(String key, Object value) {
        if (value == null) map.remove(key); else map.put(key, value);
    }

    @Override
    public Object getFromCache(String key) {
        return map.get(key);
    }
}
