// Plain stand-in of the host platform: the designer metadata of a field group panel (a plain bean).
package kd.bos.metadata.form.container;

public class FieldgroupPanelAp extends FlexPanelAp {
}
