// Plain stand-in of the host platform.
package kd.bos.lang;

public class Lang {
}
