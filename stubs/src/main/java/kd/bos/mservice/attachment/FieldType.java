// Plain stand-in of the host platform: the kinds of attachment fields.
package kd.bos.mservice.attachment;

public enum FieldType {
    AttachmentEdit
}
