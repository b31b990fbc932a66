// Small working replacement of a sibling module: the cache of an app, kept in a JVM map region.
package kd.hr.hbp.common.cache;

import kd.bos.cache.CacheFactory;

public class HRAppCache {

    /** The cache of an app, a region of the host's sessionless cache. */
    public static IHRAppCache get(String appId) {
        return new IHRAppCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("hrappcache_" + appId));
    }
}
