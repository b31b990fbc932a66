/*
 * Reads the process permission setting entity "epa_processpermsetting" (the setting an activity
 * references as processpermsetting) through one static HRBaseServiceHelper, which the base class
 * also uses. Callers read its scopeareaentry rows as a DataSet, one row per entry row that passes
 * their filters.
 */
package kd.opmc.epa.business.domain.evaloverall.entity;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ProcessPermsettingEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_processpermsetting");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The selected fields of the settings that pass the filters, as a DataSet; algoKey only names
     * the query.
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return HELPER.queryDataSet(algoKey, selectFields, filters);
    }
}
