// Plain stand-in of the host platform: a check box field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
}
