// Plain stand-in of the host platform: a long integer field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<BigIntField> {
}
