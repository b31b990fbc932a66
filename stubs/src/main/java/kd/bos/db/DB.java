// Plain stand-in of the host platform: new ids from the store.
package kd.bos.db;

import kd.bos.id.ID;

public class DB {

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}
