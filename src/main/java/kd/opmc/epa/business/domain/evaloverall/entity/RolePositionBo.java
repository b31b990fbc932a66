/*
 * Position of a role in a run flow: the node index and the role's turnover order within the node.
 * Two positions are equal when both numbers are equal, which lets callers de-duplicate, sort and
 * find positions in lists.
 */
package kd.opmc.epa.business.domain.evaloverall.entity;

public class RolePositionBo {

    private final int nodeIndex;

    private final int roleIndex;

    public RolePositionBo(int nodeIndex, int roleIndex) {
        this.nodeIndex = nodeIndex;
        this.roleIndex = roleIndex;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RolePositionBo)) {
            return false;
        }
        RolePositionBo other = (RolePositionBo) obj;
        return nodeIndex == other.nodeIndex && roleIndex == other.roleIndex;
    }

    @Override
    public int hashCode() {
        return 31 * nodeIndex + roleIndex;
    }
}
