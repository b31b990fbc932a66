// Plain stand-in of the host platform.
package kd.bos.dataentity;

public class OperateOption {
}
