/*
 * Scheduled-task entry point that logs the start and end of a run and passes the request context
 * and job parameter map straight to PerfSumCalDomainService for batch summary calculation.
 */
package kd.opmc.epa.business.domain.perfsumcal.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;

public class PerfSumCalTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PerfSumCalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("Start PerfSumCalTask");
        // Each run creates a new domain service. An exception thrown by it propagates past the end
        // log, so "End PerfSumCalTask" is logged only when the run succeeds.
        new PerfSumCalDomainService().batchSumCalTaskExe(requestContext, map);
        LOG.info("End PerfSumCalTask");
    }
}
