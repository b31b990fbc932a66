// Plain stand-in of the host platform.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
