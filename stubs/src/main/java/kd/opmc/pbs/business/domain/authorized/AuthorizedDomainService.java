// Small working replacement of a sibling module: basedata is permitted to the organisations that
// created it ("createorg" of its rows; the field is this stand-in's own, the project's code leaves
// it open).
package kd.opmc.pbs.business.domain.authorized;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AuthorizedDomainService {

    /** The ids of the entity's rows created by one of the organisations. */
    public Set<Long> getPermittedIdsByOrg(String entityName, List<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityName).query("id", new QFilter[]{new QFilter("createorg", "in", orgIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
