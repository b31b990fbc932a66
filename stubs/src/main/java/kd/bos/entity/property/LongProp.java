// Plain stand-in of the host platform: a whole number field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name, String displayName) {
        super(name, displayName);
    }
}
