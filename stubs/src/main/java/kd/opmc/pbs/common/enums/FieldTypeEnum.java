// Small working replacement of a sibling module: the property types of an area field; an area field's "proptype" holds the type's name.
package kd.opmc.pbs.common.enums;

public enum FieldTypeEnum {
    Text,
    MuliLangText,
    Integer,
    Decimal,
    Combo,
    LargeTextProp,
    TextAreaProp,
    MuliLangGlTextProp,
    Attachment,
    Date,
    Boolean,
    Basedata,
    MulComboProp,
    DateTimeProp,
    Long;

    /** The type whose name is the given proptype, or null for any other value. */
    public static FieldTypeEnum getFieldPropEnum(String propType) {
        for (FieldTypeEnum type : values()) {
            if (type.name().equals(propType)) {
                return type;
            }
        }
        return null;
    }
}
