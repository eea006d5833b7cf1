// Working replacement of org.skynetsoftware.dataloader's CacheDataProvider, written from its callers: loads
// what is cached under a key.
package org.skynetsoftware.dataloader;

public class CacheDataProvider<T> implements DataProvider<T> {
    private final String key;
    private final Class<? extends Cache> cacheType;
    private T result;

    public CacheDataProvider(String key, Class<? extends Cache> cacheType) {
        this.key = key;
        this.cacheType = cacheType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean load() {
        result = (T) Cache.getInstance(cacheType).getFromCache(key);
        return result != null;
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public boolean forceLoading() {
        return false;
    }

    @Override
    public Object getMetadata() {
        return null;
    }
}
