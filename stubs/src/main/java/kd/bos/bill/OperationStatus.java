// Plain stand-in of the host platform.
package kd.bos.bill;

public class OperationStatus {
}
