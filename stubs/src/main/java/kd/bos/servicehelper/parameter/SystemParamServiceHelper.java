// Plain stand-in of the host platform: system parameters from system properties.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    /** Whether error messages show stack traces: the system property "host.showStackTrace" (default false). */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("host.showStackTrace");
    }
}
