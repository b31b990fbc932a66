/*
 * Reads and updates interview activity configuration records, creating a new entity service for
 * each call so no state is shared between methods. queryPerfWorkFlow works in two steps: it
 * fetches only the activity's workflow reference, then loads that workflow in full by its key.
 * endActivity is a load, modify and save sequence that marks the activity completed.
 * getActivityEntry turns a collection of linked base-data rows into activity ids and loads the
 * matching assessment activities.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;

/**
 * <p>
 * 包名称：kd.opmc.epa.business.domain.interview.service
 * <p>
 * 类名称： InterviewActivityConfDomainService
 * <p>
 * 类描述： 面谈管控服务类
 */
public class InterviewActivityConfDomainService {

    public static InterviewActivityConfDomainService getInstance() {
        return ServiceFactory.getService(InterviewActivityConfDomainService.class);
    }

    /**
     * 查询面谈应用绑定的绩效流程
     *
     * @param activityId 面谈应用id
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        DynamicObject activity = new InterviewActivityConfEntityService().queryOne("perfworkflow",
                new QFilter[]{new QFilter("id", "=", activityId)});
        if (HRObjectUtils.isEmpty(activity))
            return null;

        // Null is returned both when no activity record comes back and when the activity has no
        // workflow bound.
        DynamicObject perfWorkFlow = activity.getDynamicObject("perfworkflow");
        if (HRObjectUtils.isEmpty(perfWorkFlow))
            return null;
        return new PerfWorkFlowEntityService().queryOne(perfWorkFlow.getPkValue());
    }

    /**
     * 查询面谈应用基本信息
     */
    public DynamicObject queryInterviewInfoById(Long activityId){
        // A null id returns null before any query is built.
        if(activityId == null){
            return null;
        }
        // Besides the activity's own name, number and status, this reads the display names of the
        // referenced interview form, workflow and linked activities.
        DynamicObject db = new InterviewActivityConfEntityService().queryOne("name,number" +
                        ",activitystatus,interform.name,perfworkflow.name,activityids.name",
                new QFilter[]{new QFilter("id","=",activityId)});
        return db;
    }


    public DynamicObject queryOne(Long intActivityId) {
        return new InterviewActivityConfEntityService().queryOne(intActivityId);
    }

    public DynamicObject[] queryInterviewByPkValue(Object[] objects){
        return new InterviewActivityConfEntityService().loadDynamicObjectArray(objects);
    }

    /**
     * Returns whatever isExistsInProgress reports for this activity.
     */
    public boolean checkEndIntStatus(Long intActivityId) {
        return new InterviewObjEntityService().isExistsInProgress(intActivityId);
    }

    public boolean isExistsIntObj(Long intActivityId){
        return new InterviewObjEntityService().isExistsIntObj(intActivityId);
    }

    public void endActivity(Long intActivityId) {
        // The loaded object is used without a null check, so the id must refer to an existing
        // activity.
        DynamicObject intActivityDy = new InterviewActivityConfEntityService().loadSingle(intActivityId);
        intActivityDy.set("activitystatus", InterActStatusEnum.COMPLETED.getCode());
        // The end time is the moment this method runs, stored together with the completed status
        // in one save.
        intActivityDy.set("endtime", new Date());
        new InterviewActivityConfEntityService().save(new DynamicObject[]{intActivityDy});
    }

    public DynamicObject[] getActivityEntry(DynamicObjectCollection relEvalActivityColl){
        // Each row needs a non-null fbasedataid whose key is a Long; for example, rows referencing
        // 101 and 102 give the id list [101, 102].
        List<Long> activityIdList = relEvalActivityColl.stream().map(relEvalActivityDy -> (Long) relEvalActivityDy.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        return new AssessActivityEntityService().queryActivityByIdList(activityIdList);
    }

}
