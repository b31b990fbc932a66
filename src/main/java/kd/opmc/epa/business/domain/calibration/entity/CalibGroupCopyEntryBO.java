/*
 * Serializable description of one group entry: a name, an admin org id and a map from Long to
 * Long, all set by callers.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.Map;

public class CalibGroupCopyEntryBO implements Serializable {

    private static final long serialVersionUID = -1606467749573062259L;

    private String groupName;

    private Map<Long, Long> nodeUserIdMap;

    private Long adminOrgId;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the stored map itself. If no map was set it stays null, because no default is
     * created.
     */
    public Map<Long, Long> getNodeUserIdMap() {
        return nodeUserIdMap;
    }

    public void setNodeUserIdMap(Map<Long, Long> nodeUserIdMap) {
        this.nodeUserIdMap = nodeUserIdMap;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }
}
