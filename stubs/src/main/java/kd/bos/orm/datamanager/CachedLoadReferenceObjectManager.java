// Plain stand-in of the host platform: the reference cache switch (the store caches nothing).
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    /** Turns the reference cache of the calling thread off or on; the stand-in store caches nothing, so nothing changes. */
    public static void disableRefBasedataCache(boolean disable) {
    }
}
