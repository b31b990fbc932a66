/*
 * Entity service for the epa_mpcalcitem form, obtained through getInstance and backed by one
 * shared static helper that the base class reaches via getServiceHelper.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

/**
 *@desc MpCalcItemEntityService
 */
public class MpCalcItemEntityService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpcalcitem");

    public static MpCalcItemEntityService getInstance() {
        return ServiceFactory.getService(MpCalcItemEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Returns only the listed fields, for rows whose evaobj equals objId and whose isused flag is
     * "1"; both filters must match.
     */
    public DynamicObject[] queryMpResultByObjId(Long objId) {
        String selectFields = "period, sop, lop, evaobj, number, perffile, timetag, perfleve, perffilev";
        QFilter idFilter = new QFilter("evaobj", "=", objId);
        QFilter useFilter = new QFilter("isused", "=", "1");

        return query(selectFields, new QFilter[]{idFilter, useFilter});
    }
}
