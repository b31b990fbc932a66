/*
 * Gathers helpers for interview activity objects: per-operation permission checks that put an
 * error notification on the form when they fail, and batch creation of interview process
 * instances. preCreateProcessInstance drives the process path. Inside one transaction handle it
 * deletes the objects' existing run processes, builds a FlowRuProcBo for each object through
 * buildIntProcBo, and hands the batch to the domain service. It then maps each evaluation object
 * id to its new run process id. The class holds only a logger and cannot be instantiated.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class InterViewObjUtils {
    private static final Log log = LogFactory.getLog(InterViewObjUtils.class);

    private InterViewObjUtils(){

    }
    /**
     * Reads employee, id and performance org from the object, and admin org, activity id and
     * workflow from its interact configuration. It then asks the flow definition service for that
     * workflow's handler setting mode. interviewObj must carry an interact reference, because the
     * configuration is dereferenced without a null check.
     */
    public static FlowRuProcBo buildIntProcBo(DynamicObject interviewObj, Long flowVid){
        DynamicObject employee = interviewObj.getDynamicObject("employee");
        long actEvalObjId = interviewObj.getLong("id");
        DynamicObject interActConf = interviewObj.getDynamicObject("interact");
        long perfOrgId = interviewObj.getLong("perforg.id");
        long adminOrgId = interActConf.getLong("adminorg.id");
        long activityId = interActConf.getLong("id");
        long perfWorkFlowId = interActConf.getLong("perfworkflow.id");
        String settingmode = new FlowDefProcDomainService().getHandlerSettingMode( perfWorkFlowId,  "7");
        // workflowType is the same fixed value for every process built here, and flowVid becomes
        // the flow id of every object in a batch.
        return FlowRuProcBo.builder().flowId(flowVid).employee(employee).perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId).actEvalObjId(actEvalObjId).activityId(activityId).settingMode(settingmode)
                .workflowType("3").build();
    }


    /**
     * 面谈活动-查询权限
     * @param formView
     * @return
     */
    public static boolean checkInterViewQueryPermission(IFormView formView) {
        // Every check here passes the same first argument; only the entity key and the permission
        // item differ. On failure the user sees a localized notification and the caller gets
        // false, so the caller must stop the operation itself.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "47150e89000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“查询”权限，请联系管理员。","InterViewObjUtils_0", "opmc-epa-business", new Object[0]));
        }

        return isPass;
    }

    /**
     * 面谈活动-新增权限
     * @param formView
     * @return
     */
    public static boolean checkInterViewAddPermission(IFormView formView) {
        // Same pattern as the query check with another permission item; each message is loaded by
        // its own resource key from opmc-epa-business.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "47156aff000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“新增”权限，请联系管理员。", "InterViewObjUtils_1", "opmc-epa-business", new Object[0]));
        }

        return isPass;
    }

    /**
     * 面谈活动-删除权限
     * @param formView
     * @return
     */
    public static boolean checkInterViewDelPermission(IFormView formView) {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "4715e1f1000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“删除”权限，请联系管理员。", "InterViewObjUtils_2", "opmc-epa-business", new Object[0]));
        }

        return isPass;
    }

    /**
     * 面谈活动-启动权限
     * @param formView
     * @return
     */
    public static boolean checkInterViewStartPermission(IFormView formView) {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "1//K7E3YE3D6");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“启动”权限，请联系管理员。", "InterViewObjUtils_3", "opmc-epa-business", new Object[0]));
        }

        return isPass;
    }

    /**
     * 面谈活动-结束权限
     * @param formView
     * @return
     */
    public static boolean checkInterViewEndPermission(IFormView formView) {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "0=KX5+R7YT2N");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“结束”权限，请联系管理员。", "InterViewObjUtils_4", "opmc-epa-business", new Object[0]));
        }

        return isPass;
    }

    /**
     * 考核活动-查询权限
     * @param formView
     * @return
     */
    public static boolean checkActivityQueryPermission(IFormView formView) {
        // Checks the epa_activity entity instead of epa_interactconf, with the same item id as the
        // interview query check.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "47150e89000000ac");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“考核活动”的“查询”权限，请联系管理员。", "InterViewObjUtils_5", "opmc-epa-business", new Object[0]));
        }

        return isPass;
    }

    /**
     * 面谈活动-执行过程管理权限
     * @param formView
     * @return
     */
    public static boolean checkInterViewProcessPermission(IFormView formView){
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_interactconf", "37LTQSOQE94P");
        if(!isPass){
            formView.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“执行过程管理”权限，请联系管理员。", "InterViewObjUtils_6", "opmc-epa-business", new Object[0]));
        }
        return isPass;
    }

    public static Map<Long,Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long flowVid){
        // The returned map is never null; objects that got no process are simply absent.
        Map<Long,Long> objRefProInstMap =new HashMap<>(16);
        // Null or empty input returns at once, before any transaction handle is opened.
        if(Objects.isNull(evalObjs)||evalObjs.length<=0){
            return objRefProInstMap;
        }
        // The handle is closed in finally on every path and marked for rollback on an exception,
        // so the delete and the create are undone together.
        TXHandle h = TX.required();
        try {
            // Collects each object's current interflowins id in input order, keeping duplicates;
            // objects without one contribute 0.
            List<Long> processIdList =  Arrays.stream(evalObjs).map(object->{
                return object.getLong("interflowins.id");
            }).collect(Collectors.toList());
            // If the delete reports failure, an empty map is returned and no process is created.
            boolean deleteFlag= new FlowRuSecondDomainService().deleteRunProc(processIdList);
            if(!deleteFlag){
                return objRefProInstMap;
            }
            List<FlowRuProcBo> ret = new LinkedList<>();
            for(DynamicObject evalObj : evalObjs){
                FlowRuProcBo flowRuProcBo = buildIntProcBo(evalObj, flowVid);
                ret.add(flowRuProcBo);
            }
            CommonResultBo resultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(ret,null);
            // Keyed by evaluation object id; the map may be null, which the loop below checks for
            // each object.
            Map<Long,Long> actevaobjProcMap = resultBo.getResultMap();
            for(DynamicObject evalObj : evalObjs){
                Long actEvaObjId = evalObj.getLong("id");
                // A null map or a missing key skips the object, so the result can be smaller than
                // the input.
                if(null!=actevaobjProcMap &&null!=actevaobjProcMap.get(actEvaObjId)){
                    Long ruProcId = actevaobjProcMap.get(actEvaObjId);
                    objRefProInstMap.put(actEvaObjId,ruProcId);
                }
            }
            return objRefProInstMap;
        } catch (Exception exc) {
            // The exception is logged and swallowed, so the caller gets the map as filled so far
            // instead of an exception.
            log.error("preCreateProcessInstance fail:" + evalObjs.toString(), exc);
            h.markRollback();
        }finally {
            // This also runs on the early return after a failed delete.
            h.close();
        }
        return objRefProInstMap;
    }
}
