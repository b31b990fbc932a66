// Plain stand-in of the host platform: the variables an operation is run with.
package kd.bos.dataentity;

import java.util.HashMap;

public class OperateOption extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        put(name, value);
    }
}
