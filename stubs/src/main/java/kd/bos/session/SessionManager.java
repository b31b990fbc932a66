// Plain stand-in of the host platform: the CSRF token of a session, derived from its id.
package kd.bos.session;

public class SessionManager {

    public static String getCSRFTokenValue(String globalSessionId) {
        return Integer.toHexString(String.valueOf(globalSessionId).hashCode());
    }
}
