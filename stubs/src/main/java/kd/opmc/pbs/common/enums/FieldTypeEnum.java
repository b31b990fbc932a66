// Small working replacement of a sibling module.
package kd.opmc.pbs.common.enums;

public class FieldTypeEnum {
}
