// Plain stand-in of the host platform: configuration read from system properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
