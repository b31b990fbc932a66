// Plain stand-in of the host platform: a key and a value held together (the api package's name for kd.bos.openapi.common.util.Pair).
package kd.bos.openapi.api.util;

public class Pair<K, V> extends kd.bos.openapi.common.util.Pair<K, V> {

    public Pair(K key, V value) {
        super(key, value);
    }
}
