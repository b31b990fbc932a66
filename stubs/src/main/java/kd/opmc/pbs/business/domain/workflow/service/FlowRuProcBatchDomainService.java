// Small working replacement of a sibling module (workflow engine, plain stand-in): creating a
// process instance records a "pbs_flowruproc" row and answers its id per evaluation object.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowRuProcBatchDomainService {

    static final HRBaseServiceHelper PROC = new HRBaseServiceHelper("pbs_flowruproc");

    static DynamicObject newProc(FlowRuProcBo bo) {
        DynamicObject proc = PROC.generateEmptyDynamicObject();
        proc.set("flow", bo.getFlowId());
        proc.set("flowv", bo.getFlowId());
        proc.set("actevalobj", bo.getActEvalObjId());
        proc.set("activity", bo.getActivityId());
        proc.set("employee", bo.getEmployee() == null ? null : bo.getEmployee().getPkValue());
        proc.set("perforg", bo.getPerfOrgId());
        proc.set("adminorg", bo.getAdminOrgId());
        proc.set("assessyear", bo.getAssessYear());
        proc.set("assessperiod", bo.getAssessPeriod());
        proc.set("workflowtype", bo.getWorkflowType());
        proc.set("settingmode", bo.getSettingMode());
        proc.set("batchno", bo.getBatchNo());
        proc.set("procstatus", "10");
        PROC.saveOne(proc);
        return proc;
    }

    public CommonResultBo preCreateProcessInstanceNoTx(List<FlowRuProcBo> bos, Object ext) {
        Map<Long, Long> procByObject = new HashMap<>(16);
        for (FlowRuProcBo bo : bos) {
            procByObject.put(bo.getActEvalObjId(), newProc(bo).getLong("id"));
        }
        CommonResultBo result = new CommonResultBo();
        result.setCode(0);
        result.setResultMap(procByObject);
        return result;
    }

    private static final Map<String, Set<Long>> STARTED = new ConcurrentHashMap<>();

    /**
     * The evaluation objects not yet recorded under the key (a start of their flows), recording
     * them; the record is a map of this JVM.
     */
    public List<Long> getUncachedActEvaObjIdList(List<Long> evalObjIds, String cacheKey) {
        Set<Long> started = STARTED.computeIfAbsent(cacheKey, k -> ConcurrentHashMap.newKeySet());
        List<Long> uncached = new ArrayList<>(evalObjIds.size());
        for (Long id : evalObjIds) {
            if (started.add(id)) {
                uncached.add(id);
            }
        }
        return uncached;
    }
}
