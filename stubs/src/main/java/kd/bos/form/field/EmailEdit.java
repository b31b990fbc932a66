// Plain stand-in of the host platform: an e-mail field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class EmailEdit extends Control {
}
