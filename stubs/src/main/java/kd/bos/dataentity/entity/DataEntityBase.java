// Plain stand-in of the host platform.
package kd.bos.dataentity.entity;

public class DataEntityBase {
}
