// Plain stand-in of the host platform.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
