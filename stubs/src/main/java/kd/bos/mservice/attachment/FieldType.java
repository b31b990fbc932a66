// Plain stand-in of the host platform.
package kd.bos.mservice.attachment;

public class FieldType {
}
