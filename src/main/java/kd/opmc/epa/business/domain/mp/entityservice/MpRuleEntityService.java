/*
 * Stores and reads rules of the epa_mprule form through one shared static helper. saveByVo copies
 * mpmode, erdealrule and the formula from the VO into a new empty object and builds one entry row
 * per VO entry. It deletes the old rule when a non-zero id is given, then saves and returns the
 * new object. queryOne loads a rule by id through the same helper.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

/**
 *@desc MpRuleEntityService
 */
public class MpRuleEntityService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mprule");

    public static MpRuleEntityService getInstance() {
        return ServiceFactory.getService(MpRuleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject saveByVo(MpRuleSetVO mpRuleSetVO, Long ruleId) {
        DynamicObject dyn = HELPER.generateEmptyDynamicObject();
        dyn.set("mpmode", mpRuleSetVO.getMpmode());
        dyn.set("erdealrule", mpRuleSetVO.getErdealrule());
        // mpformula takes the save form of the formula, while name takes the plain getMpformula
        // value.
        dyn.set("mpformula",mpRuleSetVO.getMpformulaForSave());
        dyn.set("name",mpRuleSetVO.getMpformula());

        DynamicObjectCollection coll = new DynamicObjectCollection();
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        for (MpRuleSetEntryVO vo: entryentities) {
            DynamicObject entry = HELPER.generateEmptyEntryDynamicObject("entryentity");
            // A tag longer than 8 characters is cut to its first 8, so a 10-character tag keeps 8;
            // a tag of 8 characters or fewer is stored whole.
            entry.set("timetag", vo.getTimetag().length()>8?vo.getTimetag().substring(0,8):vo.getTimetag());
            entry.set("weight", vo.getWeight());
            // Left unset when null, so the entry keeps whatever the empty template holds.
            if(vo.getCalcitem() != null) {
                entry.set("calcitem", vo.getCalcitem());
            }
            coll.add(entry);
        }
        dyn.set("entryentity", coll);
        // 已有规则时先删除旧规则再保存
        if(ruleId != 0L) {
            HELPER.deleteOne(ruleId);
        }
        // The saved object is the newly built one, never the rule removed above.
        return (DynamicObject)HELPER.saveOne(dyn);
    }

    public DynamicObject queryOne(Long ruleId) {
        return HELPER.queryOne(ruleId);
    }
}
