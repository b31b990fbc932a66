// Plain stand-in of the host platform: the designer metadata of a field control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

}
