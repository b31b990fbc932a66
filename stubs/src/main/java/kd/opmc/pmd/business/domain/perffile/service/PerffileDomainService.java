// Small working replacement of a sibling module: reads of the performance files ("pmd_perffile").
package kd.opmc.pmd.business.domain.perffile.service;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class PerffileDomainService {

    private final PerffileEntityService entityService = new PerffileEntityService();

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return entityService.getPerffileListByIds(selectFields, ids);
    }

    public DynamicObject[] getPerffileListByNumbers(Collection<String> numbers) {
        return entityService.query("", new QFilter[]{new QFilter("number", "in", numbers)});
    }

    /** The file of the employee's position relation in the performance organisation, or null. */
    public DynamicObject getPerfFileByEmpposrelAndPmdOrg(long empposrelId, long pmdOrgId) {
        QFilter filter = new QFilter("empposrel", "=", empposrelId).and("pmdorg", "=", pmdOrgId);
        return entityService.queryOne("", new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> ids) {
        return entityService.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject generateEmpty() {
        return entityService.generateEmptyDynamicObject();
    }
}
