// Small working replacement of a sibling module: a running flow node, its node type (of its node definition), status and tasks.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;

public class RuNodeBo {

    private final Long ruNodeId;
    private final Long nodeType;
    private final FlowRuNodeStatusEnum nodeStatus;
    private final List<Long> ruTaskIdList;

    public RuNodeBo(Long ruNodeId, Long nodeType, FlowRuNodeStatusEnum nodeStatus, List<Long> ruTaskIdList) {
        this.ruNodeId = ruNodeId;
        this.nodeType = nodeType;
        this.nodeStatus = nodeStatus;
        this.ruTaskIdList = ruTaskIdList;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public FlowRuNodeStatusEnum getNodeStatus() {
        return nodeStatus;
    }

    public List<Long> getRuTaskIdList() {
        return ruTaskIdList;
    }
}
