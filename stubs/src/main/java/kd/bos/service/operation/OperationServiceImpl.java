// Plain stand-in of the host platform.
package kd.bos.service.operation;

public class OperationServiceImpl {
}
