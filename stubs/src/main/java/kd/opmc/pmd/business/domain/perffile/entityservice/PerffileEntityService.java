// Small working replacement of a sibling module: the performance files ("pmd_perffile") over the in-memory store.
package kd.opmc.pmd.business.domain.perffile.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class PerffileEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_perffile");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
