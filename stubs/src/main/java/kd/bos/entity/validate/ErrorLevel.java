// Plain stand-in of the host platform: how serious an operation error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning
}
