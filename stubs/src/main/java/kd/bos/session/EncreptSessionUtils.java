// Plain stand-in of the host platform: sessions are not encrypted into URLs here.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptHttpUrlSession(String url) {
        return url;
    }
}
