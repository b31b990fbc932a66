// Small working replacement of a sibling module: a calibration flow (its number, name and nodes) as the calibration flow service takes and hands it.
package kd.opmc.pbs.business.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class CalibrationFlowBo {

    private String number;
    private LocaleString flowName;
    private int nodeNum;
    private List<CalibrationFlowNodeBo> nodeList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getFlowName() {
        return flowName;
    }

    public void setFlowName(LocaleString flowName) {
        this.flowName = flowName;
    }

    public int getNodeNum() {
        return nodeNum;
    }

    public void setNodeNum(int nodeNum) {
        this.nodeNum = nodeNum;
    }

    public List<CalibrationFlowNodeBo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<CalibrationFlowNodeBo> nodeList) {
        this.nodeList = nodeList;
    }
}
