// Plain stand-in of the host platform.
package kd.bos.dataentity.metadata;

public class IDataEntityType {
}
