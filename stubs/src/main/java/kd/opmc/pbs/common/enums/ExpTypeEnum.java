// Small working replacement of a sibling module: the expression types of a distribution-rule ratio entry ("exptype"). The codes are those of the project's own calibration ExpTypeEnum, read on the same field (default "0", no limit "1", range "2").
package kd.opmc.pbs.common.enums;

public enum ExpTypeEnum {
    DEFAULT("0"),
    NOT_LIMIT("1"),
    BETWEEN("2");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
