// Plain stand-in of the host platform.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
