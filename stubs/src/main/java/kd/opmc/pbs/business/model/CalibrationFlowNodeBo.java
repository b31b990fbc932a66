// Small working replacement of a sibling module: one node of a calibration flow (name, node type, sequence and handlers).
package kd.opmc.pbs.business.model;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class CalibrationFlowNodeBo {

    private Long id;
    private ILocaleString nodeName;
    private Long nodeTypeId;
    private int nodeSeq;
    private List<Long> userIdList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ILocaleString getNodeName() {
        return nodeName;
    }

    public void setNodeName(ILocaleString nodeName) {
        this.nodeName = nodeName;
    }

    public Long getNodeTypeId() {
        return nodeTypeId;
    }

    public void setNodeTypeId(Long nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }
}
