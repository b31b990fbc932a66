// Plain stand-in of the host platform.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField {
}
