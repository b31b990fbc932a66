// Plain stand-in of the host platform.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
}
