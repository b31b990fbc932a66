/*
 * Wraps the assessment-group entity service, creating a fresh instance on every call, and gets its
 * own instance from the service factory. Almost every method simply passes its arguments through.
 * The exception is changeDefaultGroup, which moves the default flag between groups. It holds a
 * distributed lock keyed by scheme id while it marks one group as default and clears the flag on
 * the scheme's current default. It then writes both rows in a single update call.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;

public class AssessGroupDomainService {

    public static AssessGroupDomainService getInstance(){
        return ServiceFactory.getService(AssessGroupDomainService.class);
    }


    public DynamicObject[] queryListByScopeId(boolean ref,Long scopeId){
        return new AssessGroupEntityService().queryListByScopeId(ref,scopeId);
    }
    public void deleteById(Long id){
        new AssessGroupEntityService().deleteOne(id);
    }

    public void changeDefaultGroup(Long pkId, Long schemePkId) {
        // The lock name embeds the scheme id, so concurrent default switches inside one scheme run
        // one after another while different schemes never block each other. Try-with-resources
        // releases the lock even when a query or the update throws.
        try(DLock lock = DLock.create("changeDefaultGroup_" + schemePkId)){
            lock.lock();
            // Collects at most two rows: the group being promoted and the previous default. If
            // neither is found, the update receives an empty array.
            List<DynamicObject> updateList = new ArrayList<>(10);
            DynamicObject dy = new AssessGroupEntityService().queryOne("isdefault,objectscope",pkId);
            if(dy != null){
                dy.set("isdefault",true);
                updateList.add(dy);
            }

            DynamicObject defaultGroup = new AssessGroupEntityService().queryDefaultGroup(schemePkId);
            if(defaultGroup != null && !pkId.equals(defaultGroup.getPkValue())){
                defaultGroup.set("isdefault",false);
                updateList.add(defaultGroup);
            }

            // The write happens only after both reads, so the lock covers the whole
            // read-modify-write sequence.
            new AssessGroupEntityService().updateDatas(updateList.toArray(new DynamicObject[]{}));
        }
    }

    public void deleteByScopeId(Long scopeId) {
        new AssessGroupEntityService().deleteByScopeId(scopeId);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new AssessGroupEntityService().queryListBySchemeId(schemeId);
    }

    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId) {
       return new AssessGroupEntityService().queryGroupListBySchemeId("id,isdefault,objectscope",schemeId);
    }

    public DynamicObject queryById(Long id) {
        // Only these two fields are loaded, so other properties of the group are not populated on
        // the returned object.
        String fields = "status, enable";
        return new AssessGroupEntityService().queryById(fields,id);
    }

    public DynamicObject generateEmpty() {
        return new AssessGroupEntityService().generateEmpty();
    }

    public Object saveOne(DynamicObject dynamicObject) {
        return new AssessGroupEntityService().saveOne(dynamicObject);
    }

    public int count(QFilter[] filters){
        return new AssessGroupEntityService().count(filters);
    }


}
