// Small working replacement of a sibling module (workflow engine, plain stand-in): keeps the calibration flows as "pbs_workflow" rows (number, name, node count and a "nodeentry" row per node with its name, node type, sequence and handler ids) and answers from them.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

public class CalibrationFlowDomainService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_workflow");

    /** Flow number to flow, with its nodes, for the flows of the given ids. */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> flowIds) {
        Map<String, CalibrationFlowBo> flows = new HashMap<>(16);
        for (DynamicObject row : HELPER.loadDynamicObjectArray(flowIds.toArray())) {
            CalibrationFlowBo flow = new CalibrationFlowBo();
            flow.setNumber(row.getString("number"));
            flow.setFlowName(kd.opmc.pbs.common.utils.ILocaleStringConverterUtils
                    .ormLocaleStringToLocaleString(row.getLocaleString("name")));
            List<CalibrationFlowNodeBo> nodes = new ArrayList<>();
            for (DynamicObject nodeRow : row.getDynamicObjectCollection("nodeentry")) {
                CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
                node.setId(nodeRow.getLong("id"));
                node.setNodeName(nodeRow.getLocaleString("nodename"));
                node.setNodeTypeId(nodeRow.getLong("nodetype"));
                node.setNodeSeq(nodeRow.getInt("nodeseq"));
                List<Long> userIds = new ArrayList<>();
                for (DynamicObject user : nodeRow.getDynamicObjectCollection("userentry")) {
                    userIds.add(user.getLong("user"));
                }
                node.setUserIdList(userIds);
                nodes.add(node);
            }
            flow.setNodeList(nodes);
            flow.setNodeNum(nodes.size());
            flows.put(flow.getNumber(), flow);
        }
        return flows;
    }

    /** Saves each flow under its number (a flow of a number already kept is replaced); flow number to flow id. */
    public Map<String, Long> saveCalibrationFlow(List<CalibrationFlowBo> flows) {
        Map<String, Long> flowIds = new HashMap<>(16);
        for (CalibrationFlowBo flow : flows) {
            DynamicObject row = HELPER.queryOne("id", new QFilter[]{new QFilter("number", "=", flow.getNumber())});
            if (row == null) {
                row = HELPER.generateEmptyDynamicObject();
            }
            row.set("number", flow.getNumber());
            row.set("name", flow.getFlowName());
            row.set("nodenum", flow.getNodeNum());
            DynamicObjectCollection nodeRows = new DynamicObjectCollection(null, row);
            for (CalibrationFlowNodeBo node : flow.getNodeList()) {
                DynamicObject nodeRow = new DynamicObject();
                nodeRow.set("nodename", node.getNodeName());
                nodeRow.set("nodetype", node.getNodeTypeId());
                nodeRow.set("nodeseq", node.getNodeSeq());
                DynamicObjectCollection userRows = new DynamicObjectCollection(null, nodeRow);
                for (Long userId : node.getUserIdList()) {
                    DynamicObject userRow = new DynamicObject();
                    userRow.set("user", userId);
                    userRows.add(userRow);
                }
                nodeRow.set("userentry", userRows);
                nodeRows.add(nodeRow);
            }
            row.set("nodeentry", nodeRows);
            HELPER.saveOne(row);
            flowIds.put(flow.getNumber(), row.getLong("id"));
        }
        return flowIds;
    }
}
