/*
 * Time tags of the assessment cycles: each ties a cycle type id (the hbss_cycletype row a scheme
 * points at) to the tag appended to a year in a period such as 2023Y, 2023H2 or 2023Q4. The year,
 * half-year and quarter ids are the ones AssessObjectDomainService and PerfResultDomainService
 * compare literally; the month cycle type id is not in the code, so the id below is chosen here and
 * must be used the same way when cycle types are seeded.
 */
package kd.opmc.epa.business.domain.timetag.enums;

public enum TimeStampEnums {

    /**
     * 月度：第一个月
     */
    M1(1363180500000000000L, "M1"),
    /**
     * 年度
     */
    Y(1363179570613844992L, "Y"),
    /**
     * 上半年
     */
    H1(1363179723043240960L, "H1"),
    /**
     * 下半年
     */
    H2(1363179723043240960L, "H2"),
    /**
     * 第一季度
     */
    Q1(1363180109330260992L, "Q1"),
    /**
     * 第四季度
     */
    Q4(1363180109330260992L, "Q4");

    private final Long typeId;

    private final String tag;

    TimeStampEnums(Long typeId, String tag) {
        this.typeId = typeId;
        this.tag = tag;
    }

    public Long getTypeId() {
        return typeId;
    }

    public String getTag() {
        return tag;
    }
}
