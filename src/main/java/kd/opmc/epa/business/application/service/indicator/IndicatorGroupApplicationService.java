/*
 * Application-layer entry point for indicator groups, indicator areas and their entries on
 * evaluation objects. Almost every method creates a fresh IndicatorGroupDomainService and returns
 * its result unchanged, so the class keeps no state and callers decide the order of calls. Two
 * methods differ: updateWeightAndIndctrScore forwards to
 * ActivityEvaluationObjectApplicationService, and getScoreIntervalIdList queries the
 * hbss_scoresystem entity itself to collect a score system's interval ids.
 */
package kd.opmc.epa.business.application.service.indicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;

/**
 * @category 指标组数据应用层服务
 */
public class IndicatorGroupApplicationService implements AssessProcessConstants {

	/**
	 * Callers get the service through ServiceFactory rather than constructing it. Because each
	 * method builds its own domain service, every instance behaves the same.
	 */
	public static IndicatorGroupApplicationService getInstance() {
		return ServiceFactory.getService(IndicatorGroupApplicationService.class);
	}

	public Long initIndicatorArea(DynamicObject areaReg, long confId) {
		return new IndicatorGroupDomainService().initIndicatorArea(areaReg, confId);
	}

	public DynamicObject queryAssessForm(Object pk) {
		return new IndicatorGroupDomainService().queryAssessForm(pk);
	}

	public DynamicObject[] queryIndicatorGroups(String selectProperties, QFilter[] filters, String orderBys) {
		return new IndicatorGroupDomainService().queryIndicatorGroups(selectProperties, filters, orderBys);
	}

	public void deleteIndicatorGroup(DynamicObject dy) {
		new IndicatorGroupDomainService().deleteIndicatorGroup(dy);
	}

	public DynamicObject queryAssessFormByActivityId(Long ActivityId) {

		return new IndicatorGroupDomainService().queryAssessFormByActivityId(ActivityId);

	}

	public DynamicObject queryIndicatorGroup(Object pkId) {

		return new IndicatorGroupDomainService().queryOne(pkId);

	}

	/**
	 * This overload selects by a list of primary keys, unlike the select/filter/order overload
	 * above.
	 */
	public DynamicObject[] queryIndicatorGroups(List<Object> pkIds) {

		return new IndicatorGroupDomainService().queryIndicatorGroups(pkIds);
	}

	/**
	 * The nested tuple comes back from the domain service untouched, and isExistNames and
	 * activityId are only passed through.
	 */
	public Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> copyIndicatorGroup(
			DynamicObject selectIndicatorGroup, Set<String> isExistNames, Long activityId) {

		return new IndicatorGroupDomainService().copyIndicatorGroup(selectIndicatorGroup, isExistNames, activityId);
	}

	/**
	 * 判断指标组是否被考核对象引用
	 */
	public boolean isRefActevalObj(Object pkId) {

		return new IndicatorGroupDomainService().isRefActevalObj(pkId);
	}

	/**
	 * 判断指标组是否被流程中或者已分配的考核对象引用
	 */
	public boolean isProcessOrDistrActevalObj(Object pkId) {

		return new IndicatorGroupDomainService().isProcessOrDistrActevalObj(pkId);
	}

	public void addObjIndicatorAreaEntry(Long areaRegId, Long areaId, DynamicObject IndicatorAreaEntry) {

		new IndicatorGroupDomainService().addObjIndicatorAreaEntry(areaRegId, areaId, IndicatorAreaEntry);

	}

	public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, Long areaId, Long areaEntryId) {
		new IndicatorGroupDomainService().deleteAndUpdateSeqObjIndicatorAreaEntry(areaRegId, areaId, areaEntryId);
	}

	public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {

		return new IndicatorGroupDomainService().queryObjIndicatorAreaEntry(areaRegId, IndicatorAreaEntry);
	}

	public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds,
			List<Long> objAddsubIndicatorIds) {

		return new IndicatorGroupDomainService().queryObjIndicatorAreaEntry(objGenIndicatorIds, objAddsubIndicatorIds);

	}

	public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {

		new IndicatorGroupDomainService().updateObjIndicatorAreaEntry(areaRegId, IndicatorAreaEntry);

	}

	public void deleteObjIndicatorAreaEntry(Long areaRegId, Long areaEntryId) {

		new IndicatorGroupDomainService().deleteObjIndicatorAreaEntry(areaRegId, areaEntryId);

	}

	public void updateObjIndicatorArea(Long areaRegId, Long areaId, String name, Object value) {

		new IndicatorGroupDomainService().updateObjIndicatorArea(areaRegId, areaId, name, value);
	}

	public boolean checkNameIndicatorAreaEntry(Long areaRegId, Long areaId, String name) {

		return new IndicatorGroupDomainService().checkNameIndicatorAreaEntry(areaRegId, areaId, name);

	}

	public void updateEvalObjByIndicGroupId(long indicGroupId) {
		new IndicatorGroupDomainService().updateEvalObjByIndicGroupId(indicGroupId);

	}

	/**
	 * The recalculation of weight and indicator score is done by the evaluation-object application
	 * service, not the indicator group domain service, so changes to that logic belong there.
	 */
	public void updateWeightAndIndctrScore(Long objId) {
		new ActivityEvaluationObjectApplicationService().updateWeightAndIndctrScore(objId);

	}

	public DynamicObject queryIndicatorGuide(Long pkId) {
		return new IndicatorGroupDomainService().queryIndicatorGuide(pkId);
	}

	/**
	 * Returns the ids of the score intervals attached to a score system, in the order of its
	 * systeminterval rows. When nothing is found it returns an empty, mutable list, never null:
	 * this covers an id of 0, no matching record, intervals disabled and an empty interval
	 * collection. Example: a system with scoreintvalenable true and two rows pointing at intervals
	 * 11 and 12 yields [11, 12].
	 */
	public List<Long> getScoreIntervalIdList(long scoreSystemId) {
		List<Long> scoreintervalIdList = new ArrayList<>(10);
		// An id of zero is treated as no score system, and the query is skipped entirely.
		if (scoreSystemId != 0) {
			HRBaseServiceHelper scoreSystemHelper = new HRBaseServiceHelper("hbss_scoresystem");
			QFilter scoreFilter = new QFilter("id", QCP.equals, scoreSystemId);
			// Only the id, the enable flag and the interval reference are loaded, which is why
			// scoreinterval.id can be read in the loop below.
			DynamicObject hbssScoreSystemDy = scoreSystemHelper.queryOne("id,scoreintvalenable,systeminterval.scoreinterval",
					new QFilter[] { scoreFilter });
			if (hbssScoreSystemDy != null) {
				boolean enableIntVal = hbssScoreSystemDy.getBoolean("scoreintvalenable");
				// When the interval switch is off, any rows in systeminterval are ignored.
				if (enableIntVal) {
					DynamicObjectCollection systemInterValColl = hbssScoreSystemDy.getDynamicObjectCollection("systeminterval");
					if (systemInterValColl == null || systemInterValColl.isEmpty()) {
						return scoreintervalIdList;
					}
					for (DynamicObject sysInterval : systemInterValColl) {
						// Null rows are skipped, so one empty row does not stop the remaining ids
						// from being collected.
						if (sysInterval == null) {
							continue;
						}
						scoreintervalIdList.add(sysInterval.getLong("scoreinterval.id"));
					}
				}
			}
		}
		return scoreintervalIdList;
	}
	
	/**
	 * Forwards the group id unchanged. updateObjAvgWeightByGroup below is a separate call, and
	 * neither method invokes the other here.
	 */
	public void updateIndicatorGroupAvgWeight(Long indicatorGroupId) {
		new IndicatorGroupDomainService().updateIndicatorGroupAvgWeight(indicatorGroupId);
	}
	
	public void updateObjAvgWeightByGroup(Long indicatorGroupId) {
		new IndicatorGroupDomainService().updateObjAvgWeightByGroup(indicatorGroupId);
	}

}
