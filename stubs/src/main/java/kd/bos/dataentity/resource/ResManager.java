// Plain stand-in of the host platform: localized texts, answered as given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
