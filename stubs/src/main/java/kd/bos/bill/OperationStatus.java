// Plain stand-in of the host platform: the state a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
