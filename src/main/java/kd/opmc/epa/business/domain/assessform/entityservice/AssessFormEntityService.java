/*
 * Gives read access to the epa_assessform entity through one shared helper. Its query methods each
 * load a different field set of one or more assessment forms, covering scoring, workflow, result
 * calculation and summary needs. Two predicates load a form through queryAssessFormByPk and scan
 * its areaconfentry rows, one for a given area registration and one for areaconf values 2 or 3.
 * Saving and other base operations come from the base class, using the helper returned by
 * getServiceHelper.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AssessFormEntityService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessform");

    public static AssessFormEntityService getInstance() {
        return ServiceFactory.getService(AssessFormEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询评估表单的评分设置
     * 
     * @param assessFormId 评估表单id
     */
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId) {
        // Loads by primary key only the score calculation, area configuration and score system
        // fields; fields not listed are not filled on the returned object.
        return HELPER.queryOne(
                "scorecalcway, areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, "
                        + "scoresystem, scoresystem.maxscore,hasnotscore",
                assessFormId);
    }

    /**
     * 根据评估表单查询工作流配置
     */
    public DynamicObject queryAssFlowByAssessForm(Long assessFormId) {
        QFilter qFilter = new QFilter("id", "=", assessFormId);
        // Filtering on id returns at most one form, together with its flow entries: flow id,
        // version id, entry flag, enable flag and default flag.
        DynamicObject assfrom = HELPER.queryOne(
                "id, flowentry.flowid, flowentry.flowvid, flowentry.entryboidflow, flowentry.isenable, flowentry.isdefaultflow",
                new QFilter[] {qFilter});
        return assfrom;
    }

    /**
     * 查询计算评估结果所需的表单配置
     * 
     * @param assessFormId 评估表单id
     */
    public DynamicObject queryAssessFormForCalcResult(long assessFormId) {
        // Uses queryOriginalOne rather than queryOne and selects only precision, scale type and
        // the score system's max and min scores.
        return HELPER.queryOriginalOne("numaccuracy, scaletype, scoresystem.maxscore, scoresystem.minscore", assessFormId);
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return HELPER.queryOne(
            "sumconf, sumperflevel, numaccuracy, scorecalcway, evalway, scoresystem, assessmode, hasnotscore, empinfoconf, scaletype, issupcalcsum,activity.id",
            assessFormId);
    }

    public DynamicObject queryAssessFormByPk(Long id) {
        String selectFields = "id,scoresystem.maxscore,scoresystem.minscore,evalway,sumperflevel,scorecalcway,issupcalcsum,numaccuracy,scaletype,evasumlimit,allowexceedupper,limitmaxscore,allowexceedlower,limitminscore,consistentwitharea,sumconf,areaconfentry.areareg,areaconfentry.areaconf,limitmaxratio,areaweightctrl,indweightctrl";
        QFilter filter = new QFilter("id", "=", id);
        return HELPER.queryOne(selectFields, new QFilter[] {filter});
    }

    /**
     * One query with an in filter covers all ids and returns score system and summary level for
     * each form found.
     */
    public DynamicObject[] queryScoreAndLevel(List<Long> assessFormIds) {
        QFilter filter = new QFilter("id", "in", assessFormIds);
        return HELPER.query("scoresystem, sumperflevel", new QFilter[] {filter});
    }

    public DynamicObject queryScoreSystem(Long assessFormId) {
        QFilter filter = new QFilter("id", "=", assessFormId);
        return HELPER.queryOne("scoresystem", new QFilter[] {filter});
    }
    /**
     * @description: 判断评估表单中是否存在指定领域标识的配置
     * @param assessFormId 评估表单id
     * @param areaConfId 配置id
     * @return: boolean
     */
    public boolean judgeIsExistSpecifiedAreaConf(Long assessFormId,Long areaConfId) {
        // This relies on queryAssessFormByPk selecting areaconfentry.areareg, so areareg.id can be
        // read below.
        DynamicObject assessFormDyn = queryAssessFormByPk(assessFormId);
        DynamicObjectCollection areaconfentry = assessFormDyn.getDynamicObjectCollection("areaconfentry");
        // A null or empty entry collection gives false.
        if (null == areaconfentry || areaconfentry.size() <= 0) {
            return false;
        }
        for (DynamicObject areaConf : areaconfentry) {
            // getLong returns a primitive, so areaConfId is unboxed for the comparison and a null
            // argument throws NullPointerException. The first matching entry returns true.
            if (areaConf.getLong("areareg.id") == areaConfId) {
                return true;
            }
        }
        return false;
    }
    /**
     * @description: 判断评估表单中是否存在普通领域，或者下级领域
     * @param assessFormId 评估表单
     * @return: boolean
     */
    public boolean judgeIsExistNormalAreaOrSubAreaConf(Long assessFormId) {
        DynamicObject assessFormDyn = queryAssessFormByPk(assessFormId);
        DynamicObjectCollection areaconfentry = assessFormDyn.getDynamicObjectCollection("areaconfentry");
        if (null == areaconfentry || areaconfentry.size() <= 0) {
            return false;
        }
        for (DynamicObject areaConf : areaconfentry) {
            // Only entries whose areaconf value is 2 or 3 return true; all other entries are
            // skipped.
            if (!(areaConf.getLong("areaconf") == 2 || areaConf.getLong("areaconf") == 3)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
