/*
 * Enumerates six audit person choices. Each constant carries a fixed string code from "10" to
 * "60", and getPerson returns it; the enum has no lookup from a code back to a constant.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum  AuditPersonEnum {
        /**
         * 指定人，方案创建人
         */
        DESIGNEE("10"),
        SCHEME_CREATOR("20"),
        /**
         * 直接上级，间接上级
         */
        DIRECT_SUPERIOR("30"),
        INDIRECT_SUPERIOR("40"),
        /**
         *  责任人, 上上级领导
         */
        PERSON_IN_CHARGE("50"),
        SUPERIOR_LEADER("60");

    private final String employee;

    public String getPerson() {
        return employee;
    }

     AuditPersonEnum(String employee) {
        this.employee = employee;
    }
}
