/*
 * Looks up assigned-manager data for a user: either the record for one scheme or the ids of all
 * schemes tied to that user. Each lookup forwards to a new AssignManagerDomainService.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.AssignManagerDomainService;

public class AssignManagerApplicationService {
    public static AssignManagerApplicationService getInstance() {
        return ServiceFactory.getService(AssignManagerApplicationService.class);
    }

    /**
     * 根据考核方案ID和登录用户ID查询
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schmId,long cusLogUserId) {
        return new AssignManagerDomainService().queryBySchmeIdAndUserId(schmId,cusLogUserId);
    }

    public List<Long> querySchmeIdsByUserId(long cusLogUserId) {
        return new AssignManagerDomainService().querySchmeIdsByUserId(cusLogUserId);
    }
}
