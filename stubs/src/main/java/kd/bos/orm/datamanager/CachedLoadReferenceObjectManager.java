// Plain stand-in of the host platform.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
}
