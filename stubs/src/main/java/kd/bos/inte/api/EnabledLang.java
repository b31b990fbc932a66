// Plain stand-in of the host platform.
package kd.bos.inte.api;

public class EnabledLang {
}
