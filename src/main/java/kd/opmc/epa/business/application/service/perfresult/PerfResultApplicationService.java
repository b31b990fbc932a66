/*
 * Forwards performance-result saving, performance-file lookups and cycle-type lookups to domain
 * services. It creates a new domain service object on every call, so the class keeps no state of
 * its own and its methods can be called in any order. File lookups by id go through the assessment
 * activity domain service, while lookups by number go through the pmd performance-file domain
 * service.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class PerfResultApplicationService{
    public static PerfResultApplicationService getInstance() {
        return ServiceFactory.getService(PerfResultApplicationService.class);
    }

    public void savePerfResult(DynamicObject[] dys) {
        new PerfResultDomainService().savePerfResult(dys);
    }

    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        return new AssessActivityDomainService().getPerffileListByIds(ids);
    }

    public DynamicObject[] getPerffileListByNumbers(Collection<String> numbers) {
        return new PerffileDomainService().getPerffileListByNumbers(numbers);
    }

    public DynamicObject getCycleTypeId(String period) {
        return new PerfResultDomainService().getCycleTypeId(period);
    }

    /**
     * Overloads getCycleTypeId to take a list of periods and returns a Map keyed by String instead
     * of a single object, exactly as the domain service builds it.
     */
    public Map<String, DynamicObject> getCycleTypeId(List<String> periods) {
        return new PerfResultDomainService().getCycleTypeId(periods);
    }
}
