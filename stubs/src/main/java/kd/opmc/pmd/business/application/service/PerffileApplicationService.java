// Small working replacement of a sibling module: the performance files ("pmd_perffile") for other modules.
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class PerffileApplicationService {

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return new PerffileDomainService().getPerffileListByIds(selectFields, ids);
    }
}
