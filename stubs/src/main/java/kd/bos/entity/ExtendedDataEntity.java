// Plain stand-in of the host platform.
package kd.bos.entity;

public class ExtendedDataEntity {
}
