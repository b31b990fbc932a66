// Plain stand-in of the host platform.
package kd.bos.session;

public class SessionManager {
}
