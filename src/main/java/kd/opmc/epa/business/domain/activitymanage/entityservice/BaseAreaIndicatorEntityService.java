/*
 * Gives access to the area indicator rows picked from the indicator library for an area instance:
 * each row belongs to an instance (instanceid), points at its library indicator (indctrref) and
 * names the area configuration it was picked under (areaconfentity, areaconfid), whatever the area
 * kind. It has no queries of its own; callers count, create and save rows through the inherited
 * BaseOpmcEntityService operations.
 *
 * Values: the code names no entity for these rows and has no ServiceFactory key for this service;
 * "epa_baseareaind" is chosen in the module's style.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class BaseAreaIndicatorEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_baseareaind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
