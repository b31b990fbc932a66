/*
 * Gives area instance services a bulk lookup by primary key. The fields it loads depend on the
 * concrete entity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public abstract class AbstractAreaInsEntityService extends BaseOpmcEntityService {

    /**
     * 根据区域界面ID批量获取得到区域界面数据
     */
    public DynamicObject[] queryAreaByIds(Set<Long> pks) {
        QFilter qFilter = new QFilter("id", "in", pks);
        // The entity name picks the fields. epa_objaddsubareains also loads minareascore and
        // maxareascore, while every other entity gets only csoz, soz and the modifier fields.
        String fields = "epa_objaddsubareains".equals(getServiceHelper().getEntityName()) ?
                "minareascore, maxareascore, soz, csoz, modifier, modifytime" :
                "csoz, soz, modifier, modifytime";
        return query(fields, new QFilter[]{qFilter});
    }
}
