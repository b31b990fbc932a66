// Plain stand-in of the host platform: new ids from the store.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }
}
