// Small working replacement of a sibling module: turns change records into coordination rule
// params of the scene's entity, letting the scene's service act before generation and before the
// params are saved.
package kd.hr.hbp.business.coordination.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractEmployeeCoordService {

    protected abstract String ruleParamEntityName();

    public abstract String sceneNumber();

    public abstract String coordAppId();

    public abstract String coordCloudId();

    protected Map<String, Object> beforeGenerate(DynamicObject[] ruleParams, EmployeeCoordContext ctx) {
        return null;
    }

    protected void beforeVerifBillSave(DynamicObject[] verifBills, VerifBillStageEnum stage, EmployeeCoordContext ctx) {
    }

    /** One rule param per change record, saved after the scene's checks. */
    public DynamicObject[] generate(DynamicObject[] changeRecords) {
        HRBaseServiceHelper params = new HRBaseServiceHelper(ruleParamEntityName());
        DynamicObject[] ruleParams = new DynamicObject[changeRecords.length];
        for (int i = 0; i < changeRecords.length; i++) {
            ruleParams[i] = params.generateEmptyDynamicObject();
            ruleParams[i].set("chgrecordid", changeRecords[i].getLong("id"));
            ruleParams[i].set("employee", changeRecords[i].get("employee"));
            ruleParams[i].set("failmessage", "");
        }
        EmployeeCoordContext ctx = new EmployeeCoordContext();
        beforeGenerate(ruleParams, ctx);
        beforeVerifBillSave(ruleParams, VerifBillStageEnum.BEFORE_PARAM_SAVE, ctx);
        params.save(ruleParams);
        return ruleParams;
    }
}
