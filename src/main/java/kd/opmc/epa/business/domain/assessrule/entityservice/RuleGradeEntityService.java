/*
 * Gives access to the rule grades of the assessment result levels: a grade holds its grade texts in
 * the gradeconfigentry rows, which a level mapping (rulegrade on the level's rulemapentryentity)
 * picks by position. It has no queries of its own; callers read a grade by primary key through the
 * inherited BaseOpmcEntityService operations.
 *
 * Values: the code names no entity for the rule grade; "epa_rulegrade" is chosen in the module's
 * style.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class RuleGradeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_rulegrade");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
