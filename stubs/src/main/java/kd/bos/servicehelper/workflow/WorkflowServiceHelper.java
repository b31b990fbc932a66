// Plain stand-in of the host platform.
package kd.bos.servicehelper.workflow;

public class WorkflowServiceHelper {
}
