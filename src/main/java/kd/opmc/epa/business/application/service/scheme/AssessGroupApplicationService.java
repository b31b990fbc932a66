/*
 * Exposes scheme assessment-group operations: queries by scope, scheme or id, deletion, switching
 * the default group, saving and counting. Each call is delegated to a new
 * AssessGroupDomainService. No state is held between calls, and every method's result or side
 * effect is exactly that of the matching domain method.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService;

/**
 * 方案考核分组应用服务
 */
public class AssessGroupApplicationService {
    public static AssessGroupApplicationService getInstance() {
        return ServiceFactory.getService(AssessGroupApplicationService.class);
    }



    /**
     * 根据考核范围Id查询考核分组
     */
    public DynamicObject[] queryListByScopeId(boolean isDefault, Long scopeId) {
        return new AssessGroupDomainService().queryListByScopeId(isDefault, scopeId);
    }

    /**
     * 根据考核方案Id查询考核分组
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new AssessGroupDomainService().queryListBySchemeId(schemeId);
    }

    /**
     * 根据主键Id删除考核分组
     */
    public void deleteById(Long id) {
        new AssessGroupDomainService().deleteById(id);
    }

    /**
     * 修改默认分组
     */
    public void changeDefaultGroup(Long pkId, Long schemePkId) {
        // pkId goes first and schemePkId second, in the same order the domain method takes them.
        // Swapping the two Long arguments would still compile.
        new AssessGroupDomainService().changeDefaultGroup(pkId, schemePkId);
    }


    /**
     * 根据考核范围Id删除考核分组
     */
    public void deleteByScopeId(Long scopeId) {
        new AssessGroupDomainService().deleteByScopeId(scopeId);
    }

    /**
     * 通过考核方案Id查询关联考核范围分组信息
     */
    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId) {
        return new AssessGroupDomainService().queryObjectScopeListBySchemeId(schemeId);
    }

    public DynamicObject queryById(Long id) {
        return new AssessGroupDomainService().queryById(id);
    }

    /**
     * Returns a new unsaved group object from the domain service. saveOne persists such an object
     * and hands back whatever Object the domain save yields.
     */
    public DynamicObject generateEmpty() {
        return new AssessGroupDomainService().generateEmpty();
    }
       
	public Object saveOne(DynamicObject dynamicObject) {
		return new AssessGroupDomainService().saveOne(dynamicObject);
	}

    public int count(QFilter[] filters) {
        return new AssessGroupDomainService().count(filters);
    }



}
