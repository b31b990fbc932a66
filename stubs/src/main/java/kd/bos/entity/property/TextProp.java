// Plain stand-in of the host platform.
package kd.bos.entity.property;

public class TextProp {
}
