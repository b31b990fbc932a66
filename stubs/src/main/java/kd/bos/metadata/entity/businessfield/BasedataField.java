// Plain stand-in of the host platform.
package kd.bos.metadata.entity.businessfield;

public class BasedataField {
}
