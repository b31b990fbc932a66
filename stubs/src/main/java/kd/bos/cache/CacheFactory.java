// Plain stand-in of the host platform: caches are JVM maps, temp files go to host.files.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCacheDownloadable();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
