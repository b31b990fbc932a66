// Plain stand-in of the host platform: a multi-line text field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}
