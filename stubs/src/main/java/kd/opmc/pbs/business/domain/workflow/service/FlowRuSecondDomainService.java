// Small working replacement of a sibling module (workflow engine, plain stand-in): deleting running
// process instances deletes their "pbs_flowruproc" rows and the "pbs_flowrutask" rows under them.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowRuSecondDomainService {

    public boolean deleteRunProc(List<Long> procIds) {
        new HRBaseServiceHelper("pbs_flowrutask").deleteByFilter(new QFilter[]{new QFilter("proc", "in", procIds)});
        new HRBaseServiceHelper("pbs_flowruproc").deleteByFilter(new QFilter[]{new QFilter("id", "in", procIds)});
        return true;
    }
}
