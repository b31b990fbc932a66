// Plain stand-in of the host platform: an integer field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<IntegerField> {
}
