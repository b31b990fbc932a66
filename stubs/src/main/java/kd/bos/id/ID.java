// Plain stand-in of the host platform: new ids, counted above the largest id the store holds.
package kd.bos.id;

import host.Store;

public class ID {

    public static long genLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
