// Plain stand-in of the host platform: a date and time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String displayName) {
        super(name, displayName);
    }
}
