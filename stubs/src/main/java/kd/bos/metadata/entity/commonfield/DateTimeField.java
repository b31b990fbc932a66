// Plain stand-in of the host platform: a date and time field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends DateField {
}
