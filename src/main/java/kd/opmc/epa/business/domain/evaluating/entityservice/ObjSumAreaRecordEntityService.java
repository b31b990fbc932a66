/*
 * Reads records of the epa_evalsumareains entity, which hold ole and ose values for flow tasks, by
 * filtering on fields of the linked flow task. Queries go through the inherited queryOriginalArray
 * and queryOriginalOne methods, with the helper this class supplies through getServiceHelper.
 * Callers get the shared instance from ServiceFactory via getInstance.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class ObjSumAreaRecordEntityService extends BaseOpmcEntityService {

    /**
     * A single helper bound to epa_evalsumareains, held in a static field and shared by every
     * instance.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_evalsumareains");

    public static ObjSumAreaRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjSumAreaRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据任务id查询最近修改且非空的ole
     *
     * @param taskIdList
     * @return
     */
    public String queryLastRecordByTaskId(List<Long> taskIdList) {
        QFilter qFilter = new QFilter("flowrutask", "in", taskIdList);
        // Sorting by modifytime descending makes the loop return the most recently modified record
        // whose ole is non-empty; newer records with a blank ole are skipped.
        DynamicObject[] records = this.queryOriginalArray("ole", new QFilter[]{qFilter}, "modifytime desc");
        for (DynamicObject record : records) {
            String ole = record.getString("ole");
            if (StringUtils.isNotEmpty(ole)) {
                return ole;
            }
        }
        // Null when no task matched or every matched record has an empty ole.
        return null;
    }

    /**
     * 根据流程node实例id查询所有处理人结果
     *
     * @param ruNodeId
     * @return
     */
    public DynamicObject[] queryRecordsByRuNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrutask.flowrunode", "=", ruNodeId);
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());

        //只查询已处理且iscotask为0的任务结果
        QFilter iscoFilter = new QFilter("flowrutask.iscotask", "=", "0");
        // Only flowrurole and ose are selected, so callers can group ose results by role but
        // cannot read any other field.
        return this.queryOriginalArray("flowrutask.flowrurole, ose", new QFilter[]{qFilter, taskStatusFilter, iscoFilter});
    }

    /**
     * Returns the ole of the processed task record with the highest id in the process, unlike
     * queryLastRecordByTaskId, which orders by modify time.
     */
    public String queryLastRecordByProc(Long ruProcId) {
        QFilter qFilter = new QFilter("flowrutask.flowruproc", "=", ruProcId);
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject object = this.queryOriginalOne("id, ole", new QFilter[]{qFilter, taskStatusFilter}, "id desc");
        if (object != null) {
            return object.getString("ole");
        }
        // Empty string rather than null when there is no processed record; a found record's ole
        // may itself still be empty.
        return "";
    }
}
