/*
 * Collects the shared state of one performance summary calculation. This state covers the flags
 * for exclusive summing and for indicator and level conversion, the scoring system and its maximum
 * score, the levels involved, the effective activity, and the id sets of rules, performance files
 * and persons. Calculation items gather in a map keyed by id through addMpCalcItem or
 * addMpCalcItemList and come back as a DynamicObjectCollection. The default containers are
 * ConcurrentHashMap and ConcurrentHashSet, so several threads can add to them, but each setter
 * replaces its container with whatever the caller passes.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

public class PerfSumCalProcessInfo {
	
	private Long evalPerfLevelId;
	
	// 是否独占式汇总
	private boolean aloneSum;
	
	// 是否算法指标转换
	private boolean mpSopExchange;
	
	// 是否绩效评估等级转换
	private boolean mpLevelExchange;
	// 绩效评估等级转换 真实值
	private String mpLevelSet;
	
	// 绩效评估体系
	private Long scoreSystemId;
	// 最高分
	private BigDecimal scoreMax;
	// 本次计算绩效等级
	private Long sumPerfLevelId;
	
	public Long getEvalPerfLevelId() {
		return evalPerfLevelId;
	}

	public void setEvalPerfLevelId(Long evalPerfLevelId) {
		this.evalPerfLevelId = evalPerfLevelId;
	}

	//绩效等级
	private DynamicObject sumPerfLevelDy;
	
	// 本次计算生效的活动
	private DynamicObject activityDy;
	
	/**
	 * A null or empty list is ignored. Otherwise each item goes through addMpCalcItem with the
	 * same type flag, so a later item whose id is already present replaces the earlier one.
	 */
	public void addMpCalcItemList(List<DynamicObject> mpCalcItemList,Boolean type) {
		if(CollectionUtils.isEmpty(mpCalcItemList)) {
			return;
		}
		for(DynamicObject mpCalItem : mpCalcItemList) {
			addMpCalcItem(mpCalItem,type);
		}
	}

	/**
	 * Writes type into the isused property of the passed object itself, then stores that object
	 * under its id. For example, adding id 5 with true and later another id 5 with false leaves
	 * only the second object, marked false.
	 */
	public void addMpCalcItem(DynamicObject mpCalcItem,Boolean type) {
		if(HRObjectUtils.isEmpty(mpCalcItem)) {
			return;
		}
		mpCalcItem.set("isused",type);
		mpCalcItemMap.put(mpCalcItem.getLong("id"),mpCalcItem);
	}
	
	/**
	 * Returns null, not an empty collection, when no items were added. Otherwise it returns a new
	 * collection holding the map's values in the map's iteration order, which for the default
	 * ConcurrentHashMap is not insertion order.
	 */
	public DynamicObjectCollection getMpCalcItemColl() {
		if(HRMapUtils.isEmpty(mpCalcItemMap)) {
			return null;
		}else {
			DynamicObjectCollection mpCalcItemColl = new DynamicObjectCollection();
			for(Map.Entry<Long,DynamicObject> entry : mpCalcItemMap.entrySet()) {
				mpCalcItemColl.add(entry.getValue());
			}
			
			return mpCalcItemColl;
		}
	}
	/**
	 * Starts with an initial capacity of 16 and is held as the Map interface, so setMpCalcItemMap
	 * can swap in another map, which then serves both addMpCalcItem and getMpCalcItemColl.
	 */
	private Map<Long, DynamicObject> mpCalcItemMap=new ConcurrentHashMap<>(16);

	public Map<Long, DynamicObject> getMpCalcItemMap() {
		return mpCalcItemMap;
	}

	public void setMpCalcItemMap(Map<Long, DynamicObject> mpCalcItemMap) {
		this.mpCalcItemMap = mpCalcItemMap;
	}

	// 绩效方案id
    private Set<Long>  ruleIdSet = new ConcurrentHashSet(16);
	
	//档案id
    private Set<Long> perfFileIdList = new ConcurrentHashSet(16);
    /**
     * Callers fill this set through the getter, which returns the live set and not a copy.
     */
    private Set<Long> personIdList = new ConcurrentHashSet(16);
	public Set<Long> getPersonIdList() {
		return personIdList;
	}

	public void setPersonIdList(Set<Long> personIdList) {
		this.personIdList = personIdList;
	}

	public Set<Long> getPerfFileIdList() {
		return perfFileIdList;
	}

	public void setPerfFileIdList(Set<Long> perfFileIdList) {
		this.perfFileIdList = perfFileIdList;
	}

	public Set<Long> getRuleIdSet() {
		return ruleIdSet;
	}

	public void setRuleIdSet(Set<Long> ruleIdSet) {
		this.ruleIdSet = ruleIdSet;
	}

	public DynamicObject getActivityDy() {
		return activityDy;
	}

	public void setActivityDy(DynamicObject activityDy) {
		this.activityDy = activityDy;
	}

	public boolean isMpSopExchange() {
		return mpSopExchange;
	}

	public void setMpSopExchange(boolean mpSopExchange) {
		this.mpSopExchange = mpSopExchange;
	}

	public boolean isMpLevelExchange() {
		return mpLevelExchange;
	}

	public void setMpLevelExchange(boolean mpLevelExchange) {
		this.mpLevelExchange = mpLevelExchange;
	}

	public String getMpLevelSet() {
		return mpLevelSet;
	}

	public void setMpLevelSet(String mpLevelSet) {
		this.mpLevelSet = mpLevelSet;
	}

	public Long getScoreSystemId() {
		return scoreSystemId;
	}

	public void setScoreSystemId(Long scoreSystemId) {
		this.scoreSystemId = scoreSystemId;
	}

	public BigDecimal getScoreMax() {
		return scoreMax;
	}

	public void setScoreMax(BigDecimal scoreMax) {
		this.scoreMax = scoreMax;
	}

	public Long getSumPerfLevelId() {
		return sumPerfLevelId;
	}

	public void setSumPerfLevelId(Long sumPerfLevelId) {
		this.sumPerfLevelId = sumPerfLevelId;
	}

	public DynamicObject getSumPerfLevelDy() {
		return sumPerfLevelDy;
	}

	public void setSumPerfLevelDy(DynamicObject sumPerfLevelDy) {
		this.sumPerfLevelDy = sumPerfLevelDy;
	}

	public boolean isAloneSum() {
		return aloneSum;
	}

	public void setAloneSum(boolean aloneSum) {
		this.aloneSum = aloneSum;
	}
}
