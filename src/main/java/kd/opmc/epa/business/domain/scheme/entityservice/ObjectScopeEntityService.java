/*
 * Reads and deletes records of the evaluation object scope entity "epa_objectscope" (the scopes a
 * scheme's assessment groups belong to through "objectscope", each linked to its scheme through
 * "scheme") through one static HRBaseServiceHelper, which the base class also uses. The entity
 * name is not written anywhere in the code; it is taken from that reference, in the module's
 * epa_ style.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjectScopeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objectscope");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Every scope of the scheme, whole.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * Number of scopes of the scheme.
     */
    public int queryCountBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.count(new QFilter[]{filter});
    }

    /**
     * A new, unsaved scope.
     */
    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    /**
     * Deletes the scope with this id; its groups are not touched here.
     */
    public void deleteById(Long scopeId) {
        HELPER.deleteOne(scopeId);
    }
}
