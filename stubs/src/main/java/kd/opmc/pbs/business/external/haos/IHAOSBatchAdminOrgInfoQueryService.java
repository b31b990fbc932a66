// Small working replacement of a sibling module: the administrative organisation tree.
package kd.opmc.pbs.business.external.haos;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IHAOSBatchAdminOrgInfoQueryService {

    List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date);
}
