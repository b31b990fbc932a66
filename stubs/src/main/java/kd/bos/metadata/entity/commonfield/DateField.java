// Plain stand-in of the host platform: a date field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<DateField> {
}
