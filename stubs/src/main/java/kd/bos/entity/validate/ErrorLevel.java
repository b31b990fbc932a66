// Plain stand-in of the host platform.
package kd.bos.entity.validate;

public class ErrorLevel {
}
