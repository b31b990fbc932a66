/*
 * Application-layer entry point for interview activities, where each method builds a new domain
 * service and returns its result unchanged. The work is spread over three services:
 * InterviewActivityConfDomainService handles activity configuration, flow and interview info, and
 * ending an activity. IntActivityDomainService generates interview objects, updates activity
 * status and counts objects, while InterviewObjDomainService returns status counts. No state is
 * kept between calls.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.intactivity.service.IntActivityDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

public class InterviewActivityConfApplication {
	
	/**
	 * The service is obtained through ServiceFactory, but each method creates its own domain
	 * service, so instances hold nothing.
	 */
	public static InterviewActivityConfApplication getInstance() {
		return ServiceFactory.getService(InterviewActivityConfApplication.class);
	}
	
	public DynamicObject queryPerfWorkFlow(Long activityId) {
		
		return new InterviewActivityConfDomainService().queryPerfWorkFlow(activityId);
		
	}
	
	/**
	 * Generation is handled by IntActivityDomainService, not the configuration service most other
	 * methods use. Callers decide the order between this call and updateIntActivityStatus.
	 */
	public void genInterobjFromActi(Long interActConfId) {
		
		new IntActivityDomainService().genInterobjFromActi(interActConfId);
		
	}
	
	public void updateIntActivityStatus(Long interActConfId) {
		
		new IntActivityDomainService().updateIntActivityStatus(interActConfId);
		
	}

	public int countIntActObjByIntActivityIds(Long intActivityId) {
		
		return new IntActivityDomainService().countIntActObjByIntActivityIds(intActivityId);
		
	}
	
	/**
	 * Forwards to queryInterviewInfoById, whose name differs from this method's, and passes the id
	 * unchanged.
	 */
	public DynamicObject queryInterviewProcessInfoById(Long activityId) {
		
		return new InterviewActivityConfDomainService().queryInterviewInfoById(activityId);
		
	}

	public Map<String, Integer> queryObjCountGroupByStatus(Long activityId) {
		
		return new InterviewObjDomainService().queryObjCountGroupByStatus(activityId);
		
	}

	/**
	 * Batch counterpart of queryObjCountGroupByStatus that takes a list of ids. The nested map is
	 * built by InterviewObjDomainService and passed back as is.
	 */
	public Map<Long, Map<String, Integer>> queryCountByInteractId(List<Long> interactIds) {

		return new InterviewObjDomainService().queryCountByInteractId(interactIds);
		
	}
	
	public DynamicObject queryOne(Long intActivityId) {
		
		return new InterviewActivityConfDomainService().queryOne(intActivityId);	
		
	}
	
	public DynamicObject[] queryInterviewByPkValue(Object[] objects) {
		
		return new InterviewActivityConfDomainService().queryInterviewByPkValue(objects);
		
	}
	
	public boolean checkEndIntStatus(Long intActivityId) {
		
		return new InterviewActivityConfDomainService().checkEndIntStatus(intActivityId);
		
	}	
	
	public boolean isExistsIntObj(Long intActivityId) {
		
		return new InterviewActivityConfDomainService().isExistsIntObj(intActivityId);
		
	}

	public void endActivity(Long intActivityId) {
		
		new InterviewActivityConfDomainService().endActivity(intActivityId);
		
	}
	
	public DynamicObject[] getActivityEntry(DynamicObjectCollection relEvalActivityColl)
	{
		return new InterviewActivityConfDomainService().getActivityEntry(relEvalActivityColl);
		
	}
}
