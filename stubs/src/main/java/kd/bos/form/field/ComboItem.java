// Plain stand-in of the host platform.
package kd.bos.form.field;

public class ComboItem {
}
