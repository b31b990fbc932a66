// Small working replacement of a sibling module: indicator types as rows of pbs_indicatortype.
package kd.opmc.pbs.business.domain.indicatorlib.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IndicatorTypeDomainService {

    private static final String ENTITY = "pbs_indicatortype";

    /** Indicator types passing all filters, in store order. */
    public DynamicObject[] queryOneByFilters(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY).query(selectFields, filters);
    }
}
