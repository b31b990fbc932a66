// Plain stand-in of the host platform: JSON form of objects (the portal's copy of the helper).
package kd.bos.portal.util;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
