// Plain stand-in of the host platform.
package kd.bos.form.control;

public class Control {
}
