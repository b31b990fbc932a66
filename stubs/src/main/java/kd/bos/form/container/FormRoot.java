// Plain stand-in of the host platform.
package kd.bos.form.container;

public class FormRoot {
}
