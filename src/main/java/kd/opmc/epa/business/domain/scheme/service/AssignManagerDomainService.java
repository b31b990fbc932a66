/*
 * Reads scheme-manager assignments, either the single row for a scheme and user pair or the ids of
 * every scheme a user has been assigned to.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService;

public class AssignManagerDomainService {

    public static AssignManagerDomainService getInstance(){
        return ServiceFactory.getService(AssignManagerDomainService.class);
    }

    public DynamicObject queryBySchmeIdAndUserId(Long schemeId, long sysUserId) {
        return new AssignManagerEntityService().queryBySchmeIdAndUserId(schemeId,sysUserId);
    }

    /**
     * 根据用户查询被授权方案id
     */
    public List<Long> querySchmeIdsByUserId(long userInfo) {
        DynamicObject[] schemes = new AssignManagerEntityService().querySchmeByUserId(userInfo);
        // Follows each assignment's scheme reference to its id, so every returned row must carry a
        // scheme reference. The ids keep row order, and duplicates are not removed.
        List<Long> ids = Arrays.stream(schemes).map(dy -> dy.getDynamicObject("scheme").getLong("id")).collect(Collectors.toList());
        return ids;
    }
}
