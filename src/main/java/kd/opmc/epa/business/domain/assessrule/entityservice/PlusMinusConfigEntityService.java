/*
 * Reads the plus/minus area configurations (epa_plusminusconf) of assessment forms. Besides the
 * inherited BaseOpmcEntityService operations it offers two flat reads: the field rows of one
 * configuration in their column order, and the participation flag of several configurations.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class PlusMinusConfigEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_plusminusconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据区域配置主键查询区域名称及字段（一行一个字段，按字段顺序）
     */
    public DynamicObject[] queryOriginAreaConfByPkt(Long pk) {
        QFilter filter = new QFilter("id", QCP.equals, pk);
        // Flat rows: each row carries the area caption and one entryentity field, ordered by the
        // entry's seq so callers can print the columns in that order.
        return queryOriginalArray("id, areacustname, entryentity.areafield.number, entryentity.fieldcustname, entryentity.seq",
                new QFilter[]{filter}, "entryentity.seq asc");
    }

    /**
     * 根据区域配置主键集合查询是否参与（计入总分）
     */
    public DynamicObject[] queryOriginalConfByPks(List<Long> pks) {
        QFilter filter = new QFilter("id", QCP.in, pks);
        return queryOriginalArray("id, ispartin", new QFilter[]{filter});
    }
}
