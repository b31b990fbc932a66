/*
 * Handles the assessment scopes of a scheme: listing and counting them by scheme, creating default
 * data, deleting, building an empty object and querying by id or by filters. Every call creates a
 * new ObjectScopeDomainService and forwards its arguments, so no state is shared between calls.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.ObjectScopeDomainService;

/**
 * 考核范围
 */
public class ObjectScopeApplicationService {
    public static ObjectScopeApplicationService getInstance() {
        return ServiceFactory.getService(ObjectScopeApplicationService.class);
    }

    /**
     * 根据考核方案Id查询考核范围
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new ObjectScopeDomainService().queryListBySchemeId(schemeId);
    }

	
	public int queryCountBySchemeId(Long schemeId) {
		return new ObjectScopeDomainService().queryCountBySchemeId(schemeId);
    }

    /**
     * Only the id is forwarded here; which default records are created is decided entirely by the
     * domain service.
     */
    public void generateDefaultData(Long id) {
        new ObjectScopeDomainService().generateDefaultData(id);
    }

    public void deleteById(Long id) {
        new ObjectScopeDomainService().deleteById(id);
    }

    public DynamicObject generateEmpty() {
        return new ObjectScopeDomainService().generateEmpty();
    }

    public DynamicObject queryOne(Long pkId) {
        return new ObjectScopeDomainService().queryOne(pkId);
    }
    public DynamicObject[] query(QFilter[] qFilter) {
        return new ObjectScopeDomainService().query(qFilter);
    }
}
