// Small working replacement of a sibling module: administrative organisations are "haos_adminorghr"
// rows whose "parentorg" points at the parent (entity and field are this stand-in's own; the
// project's code leaves them open).
package kd.opmc.pbs.business.external.haos.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;

public class HAOSBatchAdminOrgInfoQueryServiceImpl implements IHAOSBatchAdminOrgInfoQueryService {

    /** Each given organisation and all organisations below it, one map ("orgId") per organisation. */
    @Override
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        Set<Long> found = new LinkedHashSet<>(orgIds);
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : helper.query("id", new QFilter[]{new QFilter("parentorg", "in", level)})) {
                if (found.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        List<Map<String, Object>> result = new ArrayList<>(found.size());
        for (Long id : found) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("orgId", id);
            result.add(map);
        }
        return result;
    }
}
