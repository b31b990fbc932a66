/*
 * Gives area indicator services a bulk lookup by primary key.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public abstract class AbstractAreaIndicatorEntityService extends BaseOpmcEntityService {


    /**
     * 根据指标界面ID批量获取得到指标界面数据
     */
    public DynamicObject[] queryIndicatorByIds(Set<Long> pks) {
        QFilter qFilter = new QFilter("id", "in", pks);
        // Requests only these five fields for the matching ids, so any other property must be
        // fetched by a separate query.
        return query("iecs, ies, soi, modifier, modifytime", new QFilter[]{qFilter});
    }
}
