// Small working replacement of a sibling module: which run task ("rutask") belongs to which batch
// flow task ("batchtask"), rows of "pbs_batchtaskmap" (the entity name is this stand-in's own, the
// project's code leaves it open).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class BatchTaskmapEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchtaskmap");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryTaskByBatchTaskIds(List<Long> batchTaskIds) {
        return HELPER.query("", new QFilter[]{new QFilter("batchtask", "in", batchTaskIds)}, "id");
    }
}
