// Plain stand-in of the host platform.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
