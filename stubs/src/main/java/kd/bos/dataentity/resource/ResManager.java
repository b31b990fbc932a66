// Plain stand-in of the host platform: localized texts, answered as given, with {0}, {1}... filled
// from args (java.text.MessageFormat) when any are given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
