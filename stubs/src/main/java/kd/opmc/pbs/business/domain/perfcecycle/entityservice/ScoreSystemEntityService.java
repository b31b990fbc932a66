// Small working replacement of a sibling module: the score systems ("pbs_scoresystem"; the project's code leaves the entity name open) over the in-memory store.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ScoreSystemEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_scoresystem");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
