// Plain stand-in of the host platform: a telephone field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TelephoneEdit extends Control {
}
