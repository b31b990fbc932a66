/*
 * Queries general area instances in epa_objgenareains, looked up either by instance id or by the
 * evaluation object they belong to through areaactevalobj. Depending on what the caller needs, the
 * methods return area settings, scores such as soz and csoz, entry rows, or configuration ids.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

public class ObjGenAreaInsEntityService extends AbstractAreaInsEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgenareains");

    public static ObjGenAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    /**
     * 查询是否参与、满分（评分体系不同时）、csoz、soz、修改人、修改时间、区域权重
     */
    public DynamicObject[] queryAreaInfoByIds(Set<Long> pks, Boolean isSameScoreSystem) {
        QFilter qFilter = new QFilter("id", "in", pks);
        // When the score systems differ, the maximum score is needed as well; for example, false
        // yields "areaconf.ispartin, scoresystem.maxscore,csoz, soz, modifier,
        // modifytime,areaweight". A null Boolean throws on unboxing.
        String selectField = isSameScoreSystem ? "areaconf.ispartin" : "areaconf.ispartin, scoresystem.maxscore";
        selectField += ",csoz, soz, modifier, modifytime,areaweight";
        return super.query(selectField, new QFilter[]{qFilter});
    }

    /**
     * 查询区域实例（明细）
     */
    public DynamicObject[] queryAreaEntryById(Long pk){
        QFilter qFilter = new QFilter("id", "=", pk);
        return super.query("entryentity,entryentity.seq", new QFilter[] { qFilter });
    }

    /**
     * 根据实例id查询area
     */
    public DynamicObject[] queryAreaConfById(List<Long> pks){
        QFilter qFilter = new QFilter("id", "in", pks);
        return super.query("id,areaconf.id", new QFilter[] { qFilter });
    }

    /**
     * 汇总区域的分数
     */
    public DynamicObject[] querySozByActObjId(List<Long> actObjIds){
        // Only the score fields are read, for every area instance of the given evaluation objects.
        QFilter qFilter = new QFilter("areaactevalobj", "in", actObjIds);
        return super.query("soz, csoz", new QFilter[] { qFilter });
    }

    public DynamicObject[] queryObjGenareaInsByActObjIds(List<Long> actObjIds){
        QFilter qFilter = new QFilter("areaactevalobj", "in", actObjIds);
        // Adds the condition that the entry's ispreinstall flag is not 1 to the evaluation object
        // filter.
        qFilter.and("entryentity.ispreinstall","!=","1");
        return super.query("id, entryentity.id,entryentity.ispreinstall,entryentity.iseditable,entryentity.flowrutask", new QFilter[] { qFilter });
    }
}
