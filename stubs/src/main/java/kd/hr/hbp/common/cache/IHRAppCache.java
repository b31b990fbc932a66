// Small working replacement of a sibling module: one app's cache over a region of the sessionless cache.
package kd.hr.hbp.common.cache;

import kd.bos.cache.DistributeSessionlessCache;

public class IHRAppCache {

    private final DistributeSessionlessCache cache;

    public IHRAppCache(DistributeSessionlessCache cache) {
        this.cache = cache;
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        return (T) cache.get(key);
    }
}
