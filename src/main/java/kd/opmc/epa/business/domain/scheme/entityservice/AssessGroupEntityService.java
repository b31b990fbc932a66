/*
 * Reads and deletes records of the assessment group entity "epa_assessgroup" through one static
 * HRBaseServiceHelper, which the base class also uses. A group belongs to a scheme ("scheme") and
 * to one of its evaluation object scopes ("objectscope"); one group of a scheme is its default
 * ("isdefault"). Groups are looked up by scope, by scheme, by scheme and scope together, or by id.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AssessGroupEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessgroup");

    /**
     * Fields of a group as the lookups below hand it out.
     */
    private static final String GROUP_FIELDS = "id,number,name,isdefault,objectscope,scheme";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Every group of the scope. With ref true the referenced scope and scheme come back as
     * objects; with false the rows keep their original values, references as bare ids. Callers
     * read only the ids, so both give them the same groups; the code leaves the flag open (the
     * application service calls it isDefault) and this reading is chosen here.
     */
    public DynamicObject[] queryListByScopeId(boolean ref, Long scopeId) {
        QFilter filter = new QFilter("objectscope", QCP.equals, scopeId);
        if (ref) {
            return HELPER.query(GROUP_FIELDS, new QFilter[]{filter});
        }
        return HELPER.queryOriginalArray(GROUP_FIELDS, new QFilter[]{filter});
    }

    /**
     * Every group of the given scopes.
     */
    public DynamicObject[] queryListByScopeIdList(List<Long> scopeIds) {
        QFilter filter = new QFilter("objectscope", QCP.in, scopeIds);
        return HELPER.query(GROUP_FIELDS, new QFilter[]{filter});
    }

    /**
     * The groups of the scheme that belong to the scope.
     */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long objectScopeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and(new QFilter("objectscope", QCP.equals, objectScopeId));
        return HELPER.query(GROUP_FIELDS, new QFilter[]{filter});
    }

    /**
     * The scheme's default group; null when it has none.
     */
    public DynamicObject queryDefaultGroup(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and(new QFilter("isdefault", QCP.equals, Boolean.TRUE));
        return HELPER.queryOne(GROUP_FIELDS, new QFilter[]{filter});
    }

    /**
     * Every group of the scheme, whole.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * The given fields of every group of the scheme.
     */
    public DynamicObject[] queryGroupListBySchemeId(String selectFields, Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * The given fields of the group with this id; null when there is none.
     */
    public DynamicObject queryById(String selectFields, Long id) {
        return HELPER.queryOne(selectFields, id);
    }

    /**
     * A new, unsaved group.
     */
    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    /**
     * Deletes every group of the scope.
     */
    public void deleteByScopeId(Long scopeId) {
        QFilter filter = new QFilter("objectscope", QCP.equals, scopeId);
        HELPER.deleteByFilter(new QFilter[]{filter});
    }
}
