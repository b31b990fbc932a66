/*
 * Builds, copies and queries the per-area configuration records that an assessment rule points to:
 * normal, plus-minus, attachment, sum, employee-info and custom configs. Each getDefault method
 * starts from an empty object made by the matching entity service, fills its "entryentity" rows
 * from the default area fields returned by AreaFieldEntityService, sets the creator from the
 * request context, saves the object and returns its primary key. The copy methods load a config by
 * key, copy it into a fresh empty object and save that object as a new record. calculateLevel maps
 * a score onto a performance-level row through the assessment form's score system and sum
 * performance level.
 */
package kd.opmc.epa.business.domain.assessrule.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.enums.NormalAreaFieldSeqEnum;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.IndScoreCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreOrLevelEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * Stateless apart from the static logger and field set, so one instance can serve any number of
 * callers.
 */
public class AssessRuleDomainService {
    private final static Log LOG = LogFactory.getLog(AssessRuleDomainService.class);

    /**
     * Field numbers that getDefaultEmpInfoConf leaves out of a new employee-info config;
     * "stdposition" is also skipped there by its own check. The set is wrapped as unmodifiable so
     * no caller can change the defaults.
     */
    private static final Set<String> DEFAULT_EMP_INFO_CONF_CLOSED = Collections.unmodifiableSet(Sets.newHashSet(
            "joblevel"
            , "superior"
            , "jobseq"
            , "finishdate"
    ));
    
    /**
     * Instances are obtained through ServiceFactory instead of being constructed directly by
     * callers.
     */
    public static AssessRuleDomainService getInstance() {
        return ServiceFactory.getService(AssessRuleDomainService.class);
    }

    /**
     * 根据考核表获取默认的普通模型
     * 
     * @param assessFormDynObj 考核表对象
     * 
     * @return 新普通模型主键
     */
    public Long getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName, final ScoreCalcWayEnum scoreCalcWayEnum, final EvalWayEnum evalWayEnum) {
        // The returned key always belongs to a newly saved record; the assessment form is only
        // read, never written.
        final DynamicObject normalConf = new NormalConfigEntityService().generateEmptyDynamicObject();
        normalConf.set("areacustname", areaName);
        normalConf.set("creator", RequestContext.get().getCurrUserId());
        
        // The default field set depends on both the calculation way and the evaluation way passed
        // in, not on the form's own scorecalcway.
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        final DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
        // Row seq values come from NormalAreaFieldSeqEnum by field number, so row order follows
        // the enum rather than the query order.
        initNormalAreaField(areaFields, entryEntity);

        
        // This fills defaults from the form's scorecalcway string; the assignments below run
        // afterwards and therefore win over it.
        setDefaultNormalConfByScoreCalWay(assessFormDynObj, normalConf);
        
        //设置评分体系
        normalConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
        
        // Tests the parameter, not the form. If the parameter is AVG_WEIGHT but the form says SUM,
        // the SUM defaults are applied first and then only scorecalcway and indweightctrl are
        // switched here; fields such as indscorectrl keep the values the SUM branch gave them.
        if(ScoreCalcWayEnum.AVG_WEIGHT.equals(scoreCalcWayEnum)) {
        	normalConf.set("scorecalcway", ScoreCalcWayEnum.AVG_WEIGHT.getValue());
        	normalConf.set("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue());
        }
        
        //设置默认的评分模式（分数）与评估模式
        normalConf.set("scoreorlevel", ScoreOrLevelEnum.SCORE.getValue());
        normalConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
        
        new NormalConfigEntityService().saveOne(normalConf);
        
        // The key is read after saveOne and is returned to the caller as the new config's id.
        return (Long) normalConf.getPkValue();
    }

    /**
     * 根据考核表获取默认的普通模型数组
     * 
     * @param assessFormDynObj 考核表对象
     * @param normalAreaNameAndNewIdMap 普通模型新主键与区域名称的映射
     * 
     * @return 保存结果
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessFormDynObj, Map<Long, Object> normalAreaNameAndNewIdMap, final ScoreCalcWayEnum scoreCalcWayEnum, final EvalWayEnum evalWayEnum) {
        // Keys of the map are the ids given to the new configs and values are their area names.
        // The array is sized from the map, so every slot is filled in the map's iteration order.
        final DynamicObject[] dynObjArr = new DynamicObject[normalAreaNameAndNewIdMap.size()];
        // The field query runs once, and the same area-field objects are referenced by the rows of
        // every config built below.
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        
        int i = 0;
        for(Map.Entry<Long, Object> entry : normalAreaNameAndNewIdMap.entrySet()) {
            DynamicObject normalConf = new NormalConfigEntityService().generateEmptyDynamicObject();
            normalConf.set("areacustname", entry.getValue());
            // The id is preset from the map key, so callers already know each new record's key
            // before the batch save.
            normalConf.set("id", entry.getKey());
            normalConf.set("creator", RequestContext.get().getCurrUserId());
            final DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
            initNormalAreaField(areaFields, entryEntity);

            
            // Unlike getDefaultNormalConf, no AVG_WEIGHT or scoreorlevel override follows here, so
            // the values come only from the form's scorecalcway.
            setDefaultNormalConfByScoreCalWay(assessFormDynObj, normalConf);
            
            dynObjArr[i] = normalConf;
            i++;
        }
        
        // All configs are saved in one call, and whatever that save returns is passed back
        // unchanged.
        return new NormalConfigEntityService().save(dynObjArr);
    }
    
    /**
     * Fills a normal config from the form's scorecalcway. Each branch sets the controls its way
     * needs and nulls the fields it does not use, so a reused object carries no leftovers from
     * another way. If scorecalcway is null or matches none of the three values, the object is left
     * untouched.
     */
    private void setDefaultNormalConfByScoreCalWay(DynamicObject assessFormDynObj, DynamicObject normalConfDynObj) {
        String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
        // SUM sets indscorectrl and clears indweightctrl and weight, since totals are driven by
        // area scores rather than weights.
        if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            normalConfDynObj.set("isalloweval", Boolean.TRUE);
            normalConfDynObj.set("scoreorlevel", "10");
            normalConfDynObj.set("evalmode", EvalModeEnum.FULL_IN.getValue());
            normalConfDynObj.set("ispartin", Boolean.TRUE);
            normalConfDynObj.set("scorecalcway", ScoreCalcWayEnum.SUM.getValue());
            normalConfDynObj.set("indscorectrl", IndScoreCtrlEnum.AREA_IND_SCORE_EQ_AREA_SCORE.getValue());
            normalConfDynObj.set("indweightctrl", null);
            normalConfDynObj.set("isforcedcontrol", Boolean.FALSE);
            normalConfDynObj.set("reversepoints", Boolean.FALSE);
            //设置评分体系
            normalConfDynObj.set("scoresystem", assessFormDynObj.get("scoresystem"));
            
            normalConfDynObj.set("weight", null);
            normalConfDynObj.set("adjusttype", null);
            normalConfDynObj.set("upperscore", null);
            normalConfDynObj.set("lowerscore", null);
            normalConfDynObj.set("evaloption", null);
        }else if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            normalConfDynObj.set("isalloweval", Boolean.TRUE);
            normalConfDynObj.set("scoreorlevel", "10");
            normalConfDynObj.set("evalmode", EvalModeEnum.FULL_IN.getValue());
            normalConfDynObj.set("ispartin", Boolean.TRUE);
            normalConfDynObj.set("scorecalcway", ScoreCalcWayEnum.WEIGHT.getValue());
            normalConfDynObj.set("indweightctrl", assessFormDynObj.getString("indweightctrl"));
            normalConfDynObj.set("indscorectrl", null);
            normalConfDynObj.set("isforcedcontrol", Boolean.FALSE);
            //设置评分体系
            normalConfDynObj.set("scoresystem", assessFormDynObj.get("scoresystem"));
            
            normalConfDynObj.set("areascore", null);
            normalConfDynObj.set("reversepoints", Boolean.FALSE);
            normalConfDynObj.set("adjusttype", null);
            normalConfDynObj.set("upperscore", null);
            normalConfDynObj.set("lowerscore", null);
            normalConfDynObj.set("evaloption", null);
        }else if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            normalConfDynObj.set("isalloweval", Boolean.TRUE);
            normalConfDynObj.set("scoreorlevel", "10");
            normalConfDynObj.set("evalmode", EvalModeEnum.FULL_IN.getValue());
            normalConfDynObj.set("ispartin", Boolean.TRUE);
            normalConfDynObj.set("scorecalcway", ScoreCalcWayEnum.AVG_WEIGHT.getValue());
            normalConfDynObj.set("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue());
            normalConfDynObj.set("indscorectrl", null);
            normalConfDynObj.set("isforcedcontrol", Boolean.FALSE);
            //设置评分体系
            normalConfDynObj.set("scoresystem", assessFormDynObj.get("scoresystem"));
            
            normalConfDynObj.set("areascore", null);
            normalConfDynObj.set("reversepoints", Boolean.FALSE);
            normalConfDynObj.set("adjusttype", null);
            normalConfDynObj.set("upperscore", null);
            normalConfDynObj.set("lowerscore", null);
            normalConfDynObj.set("evaloption", null);
        }
    }
    
    /**
     * 获取默认的正向负向模型
     * 
     * @return 新正向负向模型主键
     */
    public Long getDefaultPlusMinusConf(Object areaName) {
        // Differs from the overload below only in leaving scoresystem unset, because no form is
        // supplied.
        final DynamicObject plusMinusConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator", RequestContext.get().getCurrUserId());
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultPlusMinusFields();
        final DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        // Rows get seq 1..n in query order, and a showarea value when the entry type has that
        // property.
        initAreaField(areaFields, entryEntity);
        plusMinusConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
        new PlusMinusConfigEntityService().saveOne(plusMinusConf);
        
        return (Long) plusMinusConf.getPkValue();
    }
    
    /**
     * 获取默认的正向负向模型
     * 
     * @param assessFormDynObj 考核表对象
     * 
     * @return 新正向负向模型主键
     */
    public Long getDefaultPlusMinusConf(DynamicObject assessFormDynObj, Object areaName) {
        final DynamicObject plusMinusConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator", RequestContext.get().getCurrUserId());
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultPlusMinusFields();
        final DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        plusMinusConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
        // Links the new plus-minus config to the same score system as the assessment form.
        plusMinusConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
        new PlusMinusConfigEntityService().saveOne(plusMinusConf);
        
        return (Long) plusMinusConf.getPkValue();
    }
    
    /**
     * 获取默认的附件配置
     * 
     * @return 新附件配置主键
     */
    public Long getDefaultAttachConf(Object areaName) {
        // Attachment configs get only area-field rows and no evalmode or score system.
        final DynamicObject attachConf = new AttachConfigEntityService().generateEmptyDynamicObject();
        attachConf.set("areacustname", areaName);
        attachConf.set("creator", RequestContext.get().getCurrUserId());
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultAttachFields();
        final DynamicObjectCollection entryEntity = attachConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        new AttachConfigEntityService().saveOne(attachConf);
        
        return (Long) attachConf.getPkValue();
    }
    
    /**
     * 获取默认的汇总配置
     * 
     * @param isSetSumPerfLevel 是否设置汇总绩效等级
     * @param evalWayEnum 是评分制或是等级制,能知道是否展示汇总评分
     * 
     * @return 新汇总配置主键
     */
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        final DynamicObject sumConf = new SumConfigEntityService().generateEmptyDynamicObject();
        
        // The area name always comes from the fixed sum-area registration, so callers pass no name
        // here.
        final DynamicObject sumArea = queryAreaRegByPk(AssessRuleConstants.SUM_AREA_PK);
        sumConf.set("areacustname", sumArea.get("name"));
        sumConf.set("creator", RequestContext.get().getCurrUserId());
        
        // isSetSumPerfLevel and evalWayEnum only decide which default fields are returned; this
        // method adds no further branching.
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultSumFields(isSetSumPerfLevel, evalWayEnum);
        final DynamicObjectCollection entryEntity = sumConf.getDynamicObjectCollection("entryentity");
        // Numbered inline instead of through initAreaField, so sum rows never get a showarea
        // value.
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            final DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
        }
        new SumConfigEntityService().saveOne(sumConf);
        
        return (Long) sumConf.getPkValue();
    }
    
    /**
     * 获取员工信息的默认配置
     * 
     * @return 新员工信息配置主键
     */
    public Long getDefaultEmpInfoConf() {
        final DynamicObject empInfoConf = new EmpInfoConfigEntityService().generateEmptyDynamicObject();
        
        final DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultEmpInfoFields();
        final DynamicObjectCollection entryEntity = empInfoConf.getDynamicObjectCollection("entryentity");
        // seq counts only the rows that are kept, so numbering has no gaps. For example, if the
        // second of four fields is skipped, the third and fourth get seq 2 and 3.
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            // A field is dropped if its number is "stdposition" or is in
            // DEFAULT_EMP_INFO_CONF_CLOSED; all other default fields are kept.
            if (HRStringUtils.equals("stdposition", areaField.getString("number")) 
                    || DEFAULT_EMP_INFO_CONF_CLOSED.contains(areaField.getString("number"))) {
                continue;
            }
            final DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("seq", seq++);
        }
        // Employee-info configs get no area name, creator or fieldcustname; only field and seq are
        // set on each row.
        new EmpInfoConfigEntityService().saveOne(empInfoConf);
        
        return (Long) empInfoConf.getPkValue();
    }
    
    /**
     * 获取默认的自定义配置
     * 
     * @return 新自定义配置主键
     */
    public Long getDefaultCustomConf(Object areaName) {
        // Fields are loaded before the empty object is made; the order does not matter because
        // neither step depends on the other.
        final DynamicObject[] defaultCustomConfFields = new AreaFieldEntityService().queryDefaultCustomConfFields();
        final DynamicObject emptyDynamicObject = new CustomConfigEntityService().generateEmptyDynamicObject();
        emptyDynamicObject.set("areacustname", areaName);
        emptyDynamicObject.set("creator", RequestContext.get().getCurrUserId());
        int seq = 1;
        final DynamicObjectCollection collection = emptyDynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject customConfField : defaultCustomConfFields) {
            final DynamicObject newEntry = collection.addNew();
            newEntry.set("areafield", customConfField);
            newEntry.set("fieldcustname", customConfField.getString("name"));
            // The row's fieldtype is "0" when the field's proptype maps to the attachment type and
            // "1" for every other type, including proptypes that map to no enum value.
            if (FieldTypeEnum.Attachment.equals(FieldTypeEnum.getFieldPropEnum(customConfField.getString("proptype")))) {
                newEntry.set("fieldtype", "0");
            } else {
                newEntry.set("fieldtype", "1");
            }
            newEntry.set("seq", seq++);
        }
        new CustomConfigEntityService().saveOne(emptyDynamicObject);
        
        // Reads the key through the "id" property after saving, instead of getPkValue as the other
        // getDefault methods do.
        return emptyDynamicObject.getLong("id");
    }
    
    /**
     * 初始化绩效区域字段
     */
    private void initAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            final DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
            // The guard lets entry types without a showarea property use the same helper; setting
            // a missing property would be an error.
            if(fieldInfo.containsProperty("showarea")) {
                // Numbers listed in AreaConfigConstants.LIST_FIELDS get "1" and every other field
                // gets "2".
                if(AreaConfigConstants.LIST_FIELDS.contains(areaField.getString("number")))
                {
                    fieldInfo.set("showarea","1");
                }else {
                    fieldInfo.set("showarea","2");
                }
            }
        }
    }
    
    /**
     * 通过主键查询绩效区域
     * 
     * @param pk 绩效区域主键
     * 
     * @return 绩效区域
     */
    public DynamicObject queryAreaRegByPk(Long pk) {
        return new AreaRegEntityService().queryOne(pk);
    }
    
    /**
     * 通过主键查询普通考核配置
     * 
     * @param pk 普通考核配置主键
     * 
     * @return 普通考核配置
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new NormalConfigEntityService().queryOne(pk);
    }
    
    /**
     * 通过主键查询自定义配置
     * 
     * @param pk 自定义配置主键
     * 
     * @return 自定义配置
     */
    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new CustomConfigEntityService().queryOne(pk);
    }
    
    /**
     * 通过主键集合查询普通考核配置
     * 
     * @param idColl 普通考核配置主键集合
     * 
     * @return 普通考核配置
     */
    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {
        // Only the listed properties are requested, so callers reading other properties from these
        // objects should not rely on them being loaded. Ids not found simply yield fewer objects.
        return new NormalConfigEntityService().query("areascore,weight,scoresystem,entryentity.areafield,entryentity.fieldcustname,entryentity.seq, entryentity.showarea, areacustname,scoreorlevel,evalmode,evaloption", new QFilter("id", "in", idColl).toArray());
    }
    
    /**
     * 更新普通模型数组
     * 
     * @param normalConfigArr 普通模型数组
     */
    public void updateNormalConfig(DynamicObject[] normalConfigArr) {
        new NormalConfigEntityService().update(normalConfigArr);
    }
    
    /**
     * 更新正向负向模型
     * 
     * @param plusMinusConfig 正向负向模型
     */
    public void updatePlusMinusConfig(DynamicObject plusMinusConfig) {
        new PlusMinusConfigEntityService().updateOne(plusMinusConfig);
    }
    
    /**
     * 查询自定义区域所有字段
     * 
     * @return 自定义区域所有字段
     */
    public DynamicObject[] queryCustomAreaAllFields() {
        // Only enabled fields of the custom area are returned, with just their number property
        // requested.
        final QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.CUSTOM_AREA_PK);
        qFilter.and("enable", "=", "1");
        
        return new AreaFieldEntityService().query("number", qFilter.toArray());
    }
    
    /**
     * 查询绩效区域是否计入总分，目前涉及到普通模型和正向负向模型
     * 
     * @param confIdList 配置主键集合
     * @param areaTypeId 绩效区域类型主键
     * 
     * @return 绩效区域与是否计入总分的映射集合
     */
    public Map<Long, Boolean> getIsPartInMap(List<Long> confIdList, Long areaTypeId) {
        final DynamicObject[] configs;
        // Any area type other than the normal indicator area is looked up as a plus-minus config,
        // so an unrelated type id is also queried there.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            configs = new NormalConfigEntityService().queryOriginalConfByPks(confIdList);
        } else {
            configs = new PlusMinusConfigEntityService().queryOriginalConfByPks(confIdList);
        }
        // Keyed by config id. Ids with no matching config have no entry, so callers should expect
        // a null from get.
        final Map<Long, Boolean> retMap = Maps.newHashMapWithExpectedSize(configs.length);
        for (DynamicObject config : configs) {
            retMap.put(config.getLong("id"), config.getBoolean("ispartin"));
        }
        
        return retMap;
    }

    /**
     * 通过普通模型主键，拷贝出一份普通模型，并保存
     * 
     * @param pk 普通模型主键
     * 
     * @return 新普通模型主键
     */
    public Long copyNormalConfigByPk(Long pk) {
        // The copy is made into a fresh empty object, and the saved copy's key is returned; the
        // source record is only read.
        final DynamicObject conf = new NormalConfigEntityService().queryOne(pk);
        final DynamicObject newConf = new NormalConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new NormalConfigEntityService().saveOne(newConf);
        
        return (Long) newConf.getPkValue();
    }
    
    /**
     * 通过主键查询正负向模型
     * 
     * @param pk 正负向模型主键
     * 
     * @return 正负向模型
     */
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new PlusMinusConfigEntityService().queryOne(pk);
    }
    
    /**
     * 通过正负向模型主键，拷贝出一份正负向模型，并保存
     * 
     * @param pk 正负向模型主键
     * 
     * @return 新正负向模型主键
     */
    public Long copyPlusMinusConfigByPk(Long pk) {
        // Same load, copy and save sequence as copyNormalConfigByPk, applied to plus-minus
        // configs.
        final DynamicObject conf = new PlusMinusConfigEntityService().queryOne(pk);
        final DynamicObject newConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new PlusMinusConfigEntityService().saveOne(newConf);
        
        return (Long) newConf.getPkValue();
    }
    
    /**
     * 通过主键查询附件模型
     * 
     * @param pk 附件模型主键
     * 
     * @return 附件模型
     */
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AttachConfigEntityService().queryOne(pk);
    }
    
    /**
     * 通过附件模型主键，拷贝出一份附件模型，并保存
     * 
     * @param pk 附件模型主键
     * 
     * @return 新附件模型主键
     */
    public Long copyAttachConfigByPk(Long pk) {
        // Same load, copy and save sequence, applied to attachment configs.
        final DynamicObject conf = new AttachConfigEntityService().queryOne(pk);
        final DynamicObject newConf = new AttachConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new AttachConfigEntityService().saveOne(newConf);
        
        return (Long) newConf.getPkValue();
    }
    
    /**
     * 通过主键查询汇总配置
     * 
     * @param pk 汇总配置主键
     * 
     * @return 汇总配置
     */
    public DynamicObject querySumConfigByPk(Long pk) {
        return new SumConfigEntityService().queryOne(pk);
    }
    
    /**
     * 通过汇总配置主键，拷贝出一份汇总配置，并保存
     * 
     * @param pk 汇总配置主键
     * 
     * @return 新汇总配置模型主键
     */
    public Long copySumConfigByPk(Long pk) {
        // Same load, copy and save sequence, applied to sum configs.
        final DynamicObject conf = new SumConfigEntityService().queryOne(pk);
        final DynamicObject newConf = new SumConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new SumConfigEntityService().saveOne(newConf);
        
        return (Long) newConf.getPkValue();
    }
    
    /**
     * 通过自定义配置主键，拷贝出一份自定义配置，并保存
     * 
     * @param pk 自定义配置主键
     * 
     * @return 新自定义配置模型主键
     */
    public Long copyCustomConfigByPk(Long pk) {
        // Same load, copy and save sequence, applied to custom configs.
        final DynamicObject conf = new CustomConfigEntityService().queryOne(pk);
        final DynamicObject newConf = new CustomConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new CustomConfigEntityService().saveOne(newConf);
        
        return (Long) newConf.getPkValue();
    }
    
    /**
     * 通过主键查询员工信息配置
     * 
     * @param pk 员工信息配置主键
     * 
     * @return 员工信息配置
     */
    public DynamicObject queryEmpInfoConfigByPk(Long pk) {
        return new EmpInfoConfigEntityService().queryOne(pk);
    }
    
    /**
     * 通过员工信息配置主键，拷贝出一份员工信息配置，并保存
     * 
     * @param pk 员工信息配置主键
     * 
     * @return 新员工信息配置模型主键
     */
    public Long copyEmpInfoConfigByPk(Long pk) {
        // Same load, copy and save sequence, applied to employee-info configs.
        final DynamicObject conf = new EmpInfoConfigEntityService().queryOne(pk);
        final DynamicObject newConf = new EmpInfoConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new EmpInfoConfigEntityService().saveOne(newConf);
        
        return (Long) newConf.getPkValue();
    }
    
    /**
     * 根据区域和字段Number查询
     * 
     * @param areaPk 区域主键
     * @param numberList 字段Number集合
     * 
     * @return 区域字段
     */
    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
        return new AreaFieldEntityService().queryRelatedFields(areaPk, numberList);
    }
    
    /**
     * 根据考核规则获取其关联的流程配置，目前返回空集合
     * 
     * @param ruleId 考核规则id
     * @return 空集合
     */
    public DynamicObjectCollection queryAssFlowByRule(Long ruleId) {
       // Always returns a new empty collection; ruleId is not read.
       return new DynamicObjectCollection();
    }
    
    
    /**
     * 根据评分及其考核表评分制方式转换为评分对应的等级
     * 
     * @param assessForm 考核表
     * @param score 评分
     * @return 考核等级
     */
    public String calculateLevel(DynamicObject assessForm, BigDecimal score) {
        // Returns "" at once when there is no score or when the form lacks a score system or a sum
        // performance level, so no level lookup is attempted.
        if (score == null || assessForm.getDynamicObject("scoresystem") == null || assessForm.getDynamicObject("sumperflevel") == null) {
            return "";
        }
        long scoreSystemId = assessForm.getLong("scoresystem.id");
        long sumPerfLevelId = assessForm.getLong("sumperflevel.id");
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        final DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // Takes the first score-map row whose score system id equals the form's; later matches are
        // ignored.
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
                .findFirst()
                .orElse(null);
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]"
                    , scoreSystemId, sumPerfLevelId);
            return "";
        }
        
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // A level-score map of "20" is not handled: it is logged and "" is returned instead of any
        // level.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return "";
        }
        
        final DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Rows are tried in entry order and the first row whose bounds both hold wins, so
        // overlapping ranges resolve to the earlier row.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            
            
            boolean maxCompare = true;
            // A null or zero bound means that side is not checked. A nonzero bound with an
            // operation other than "10" or "20" also leaves the side true.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
            	if (HRStringUtils.equals(scoreMaxOperation, "10")) {
            		
            		// Operation "10" is a strict upper bound: with maxscore 90, a score of 90
            		// fails here and a score of 89.5 passes.
            		maxCompare = maxScore.compareTo(score) > 0;
            	} else if(HRStringUtils.equals(scoreMaxOperation, "20")) {
            		
            		// Operation "20" is inclusive: with maxscore 90, a score of 90 passes.
            		maxCompare = maxScore.compareTo(score) >= 0;
            	}
            }

            boolean minCompare = true;
            // Because zero means no check, a row with minscore 0 accepts any score below its upper
            // bound, negative scores included.
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
            	if (HRStringUtils.equals(scoreMinOperation, "10")) {
            		
            		minCompare = score.compareTo(minScore) > 0;
            	} else if(HRStringUtils.equals(scoreMinOperation, "20")) {
            		
            		minCompare = score.compareTo(minScore) >= 0;
            	}
            }

            // Example: a row with max 90 ("10") and min 80 ("20") matches a score of 85 (90 > 85
            // and 85 >= 80), but a score of 90 goes on to the next row.
            if (maxCompare && minCompare) {
                // The level is returned as the row's seq, as a string.
                return scoreLevelMap.getString("seq");
            }
        }
        
        // No row matched, so the caller gets the same "" as for the missing-input cases.
        return "";
    }

    public DynamicObject getAreaRegFieldBy(long areaRegFieldId) {
        // Only the name and index properties are requested for the field.
        return new AreaFieldEntityService().queryOne("name, index", areaRegFieldId);
    }
    
    /**
     * 初始化绩效区域字段
     */
    private void initNormalAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            final DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            //根据字段编码设置默认字段顺序
            seq = NormalAreaFieldSeqEnum.getSeqByFieldNumber(areaField.getString("number"));
            fieldInfo.set("seq", seq);
            if(fieldInfo.containsProperty("showarea")) {
                if(AreaConfigConstants.LIST_FIELDS.contains(areaField.getString("number")))
                {
                    fieldInfo.set("showarea","1");
                }else {
                    fieldInfo.set("showarea","2");
                }
            }
        }
    }
}
