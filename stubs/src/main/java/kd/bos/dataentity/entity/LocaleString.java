// Plain stand-in of the host platform: a text with one value shown for every language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        // This stub always reads the zh_CN entry, whatever language the request has, while the
        // platform's LocaleString answers the value for the current language.
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
