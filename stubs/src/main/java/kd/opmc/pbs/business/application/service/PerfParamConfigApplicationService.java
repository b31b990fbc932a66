// Small working replacement of a sibling module: the customer's performance parameters, rows of
// "pbs_perfparamconfig" ("number" = the key, "value"); the entity and fields are this stand-in's
// own, the project's code leaves them open.
package kd.opmc.pbs.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerfParamConfigApplicationService {

    /** The value of the parameter, or null when it is not set. */
    public String getPerfCustomerParamConfig(String key) {
        DynamicObject row = new HRBaseServiceHelper("pbs_perfparamconfig").queryOne("number,value",
                new QFilter[]{new QFilter("number", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
