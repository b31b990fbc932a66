// Plain stand-in of the host platform: the root container of a form.
package kd.bos.form.container;

public class FormRoot extends Container {
}
