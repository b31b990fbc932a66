// Plain stand-in of the host platform.
package kd.bos.metadata.form.container;

public class FieldgroupPanelAp {
}
