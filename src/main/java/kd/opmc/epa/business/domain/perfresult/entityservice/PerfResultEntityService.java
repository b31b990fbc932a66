/*
 * Reads performance-result records of the epa_performanceresult entity through one shared static
 * HRBaseServiceHelper. It finds a single record by performance file and activity, or all records
 * with status C by the file's boid. Instances come from ServiceFactory, and getServiceHelper hands
 * the same helper to the BaseOpmcEntityService parent.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class PerfResultEntityService extends BaseOpmcEntityService {
	
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_performanceresult");
	
	public static PerfResultEntityService getInstance() {
		return ServiceFactory.getService(PerfResultEntityService.class);
	}
	
	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}
	/**
	 * 根据绩效档案查询最终绩效结果信息
	 */
	public DynamicObject queryByPerfIdAndActivityId(long perffileId, long activityId) {
		// An empty id returns a new blank DynamicObject and no query is run.
		if(ObjectUtils.isEmpty(perffileId) || ObjectUtils.isEmpty(activityId)) {
			return  new DynamicObject();
		}
		QFilter perFilter = new QFilter("perffile","=",perffileId);
		QFilter activityFilter = new QFilter("activity","=",activityId);
		return HELPER.queryOne(new QFilter[] {perFilter,activityFilter});
	}

	public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
		if(ObjectUtils.isEmpty(perfFileBoId)){
			// Unlike the single lookup, an empty id returns null here, so callers must check for
			// null.
			return null;
		}
		QFilter perFilter = new QFilter("perffile.boid","=",perfFileBoId);
		QFilter statusFilter = new QFilter("status","=","C");
		// Both filters must hold, and the selected field list limits what callers can read from
		// each returned object.
		return HELPER.query("id,score,activity,activity.id,perffile,datasource",new QFilter[] {perFilter,statusFilter});
	}

}
