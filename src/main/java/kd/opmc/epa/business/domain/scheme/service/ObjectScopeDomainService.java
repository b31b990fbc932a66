/*
 * Manages the evaluation-object scopes of a scheme and builds a scheme's default scope plus a
 * default assessment group linked to it. In generateDefaultData the scope is saved before the
 * group is built, because the group stores the id returned by that save. The scope gets a fixed
 * number, while the group's number comes from the code rule of epa_assessgroup. The remaining
 * methods pass straight through to the scope entity service.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;

public class ObjectScopeDomainService {

    public static ObjectScopeDomainService getInstance(){
        return ServiceFactory.getService(ObjectScopeDomainService.class);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId){
        return new ObjectScopeEntityService().queryListBySchemeId(schemeId);
    }

    public int queryCountBySchemeId(Long schemeId){
        return new ObjectScopeEntityService().queryCountBySchemeId(schemeId);
    }

    /**
     * 生成默认考核对象范围以及考核组
     * @param schemeId 方案ID
     */
    public void generateDefaultData(Long schemeId){
        // The four texts are loaded as localized resources by key from the opmc-epa-business
        // project, so the saved names follow the current language.
        String scopeName = ResManager.loadKDString("默认评估对象范围", "ObjectScopeDomainService_0", "opmc-epa-business");
        String groupName = ResManager.loadKDString("默认考核组", "ObjectScopeDomainService_1", "opmc-epa-business");
        String scopeDesc = ResManager.loadKDString("默认生成的评估对象范围", "ObjectScopeDomainService_2", "opmc-epa-business");
        String groupDesc = ResManager.loadKDString("默认生成的考核组", "ObjectScopeDomainService_3", "opmc-epa-business");
        // The current request's user is recorded as creator on both new records.
        Long userId = RequestContext.get().getCurrUserId();

        DynamicObject scope = new ObjectScopeEntityService().generateEmpty();
        scope.set("scheme",schemeId);
        // Every default scope gets this same fixed number, whatever the scheme.
        scope.set("number","1010_S");
        scope.set("name",scopeName);
        scope.set("description",scopeDesc);
        scope.set("status","C");
        scope.set("enable","1");
        scope.set("creator",userId);
        // The save result is cast back to a DynamicObject because its generated id is needed to
        // link the group below.
        DynamicObject defaultScope = (DynamicObject) new ObjectScopeEntityService().saveOne(scope);

        DynamicObject group = new AssessGroupEntityService().generateEmpty();
        group.set("scheme",schemeId);
        group.set("objectscope",defaultScope.getLong("id"));
        // The group is flagged as default directly, not through the locked switch in the group
        // domain service.
        group.set("isdefault","1");
        // The code rule is fetched and applied only after the scheme, scope and default flag are
        // set, so those fields are already on the group when its number is generated.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("epa_assessgroup", group, "");
        group.set("number",CodeRuleServiceHelper.getNumber(codeRuleInfo, group));
        group.set("name",groupName);
        group.set("description",groupDesc);
        group.set("status","C");
        group.set("enable","1");
        group.set("creator",userId);
        new AssessGroupEntityService().saveOne(group);
    }

    public void deleteById(Long scopeId){
        new ObjectScopeEntityService().deleteById(scopeId);
    }

    public DynamicObject generateEmpty() {
        return new ObjectScopeEntityService().generateEmptyDynamicObject();
    }

    public DynamicObject queryOne(Long scopeId) {
        return new ObjectScopeEntityService().queryOne(scopeId);
    }

    public DynamicObject[] query(QFilter[] qfilter) {
        return new ObjectScopeEntityService().query(qfilter);
    }
}
