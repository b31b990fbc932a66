// Plain stand-in of the host platform: a multi-select combo field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
