// Plain stand-in of the host platform: calls a platform service; the attachment service answers
// that paths are not encrypted.
package kd.bos.web;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String service, String method, Object... args) {
        if ("isEncrptyPath".equals(method)) {
            return Boolean.FALSE;
        }
        throw new UnsupportedOperationException(service + "." + method);
    }
}
