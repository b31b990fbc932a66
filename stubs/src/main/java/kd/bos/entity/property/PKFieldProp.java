// Plain stand-in of the host platform: the primary key field.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name, String displayName) {
        super(name, displayName);
    }
}
