// Small working replacement of a sibling module: batch sizes are "pbs_batchdataconfig" rows
// ("number" = the key, "num" = the size); the entity name is this stand-in's own, the project's
// code leaves it open.
package kd.opmc.pbs.business.application.service.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BatchDataConfigApplicationService {

    public DynamicObject getBatchDataConfigByKey(String key) {
        return new HRBaseServiceHelper("pbs_batchdataconfig").queryOne("number,num", new QFilter[]{new QFilter("number", "=", key)});
    }
}
