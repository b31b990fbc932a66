/*
 * Reads the attachment area configurations (epa_attachconf) of assessment forms. Besides the
 * inherited BaseOpmcEntityService operations it offers one flat read: the field rows of one
 * configuration in their column order.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AttachConfigEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attachconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据区域配置主键查询区域名称及字段（一行一个字段，按字段顺序）
     */
    public DynamicObject[] queryOriginAreaConfByPkt(Long pk) {
        QFilter filter = new QFilter("id", QCP.equals, pk);
        // Same flat shape as the normal and plus/minus configurations: area caption plus one
        // entryentity field per row, in seq order.
        return queryOriginalArray("id, areacustname, entryentity.areafield.number, entryentity.fieldcustname, entryentity.seq",
                new QFilter[]{filter}, "entryentity.seq asc");
    }
}
