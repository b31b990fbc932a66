/*
 * Primary keys of the area registrations (epa_areareg) of an assessment form: the normal
 * indicator, plus/minus, attachment, sum and custom areas. They are the values of areareg.id on
 * the form's areaconfentry and on the objects' areaentry.
 *
 * Values: the code fixes custom = 6 (ActEvalObjDetailDomainService tests areareg.id == 6L for the
 * custom area) and sum = 5 (AssessActivityDomainService SUM_CONFAREA = 5L, the result area, next
 * to EMP_CONFAREA = 1L for the employee-info area). AssessFormEntityService treats area configs
 * 2 and 3 as "normal or plus/minus", which gives normal = 2 and plus/minus = 3; the code leaves
 * the attachment area open and it takes the one id left, 4. The interview areas use 12, 13 and
 * 14 (see IntAreaRegEnum).
 */
package kd.opmc.epa.common.constants;

public interface AssessRuleConstants {

    Long NORM_INDCTR_AREA_PK = 2L;

    Long PLUS_MINUS_AREA_PK = 3L;

    Long ATTACH_AREA_PK = 4L;

    Long SUM_AREA_PK = 5L;

    Long CUSTOM_AREA_PK = 6L;
}
