// Plain stand-in of the host platform: the address of this machine.
package kd.bos.util;

public class NetAddressUtils {

    public static String getLocalIpAddress() {
        try {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
