// Small working replacement of a sibling module: assignments are "hrpi_assignment" rows with
// "superior" (an "hrpi_employee" id), "workyear" and "comserviceyear"; the names are this
// stand-in's own, the project's code leaves them open.
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IOPMCAssignmentService;

public class OPMCAssignmentServiceImpl implements IOPMCAssignmentService {

    /** Per assignment: "superiorinfo" (the superior's "name"), "workyear" and "comserviceyear". */
    @Override
    public Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        HRBaseServiceHelper employees = new HRBaseServiceHelper("hrpi_employee");
        for (DynamicObject assignment : new HRBaseServiceHelper("hrpi_assignment").loadDynamicObjectArray(assignmentIds.toArray())) {
            Map<String, Object> card = new HashMap<>(4);
            DynamicObject superior = employees.loadSingle(assignment.getLong("superior.id"));
            if (superior != null) {
                Map<String, Object> superiorInfo = new HashMap<>(2);
                superiorInfo.put("name", superior.getString("name"));
                card.put("superiorinfo", superiorInfo);
            }
            card.put("workyear", assignment.getBigDecimal("workyear"));
            card.put("comserviceyear", assignment.getBigDecimal("comserviceyear"));
            result.put(assignment.getLong("id"), card);
        }
        return result;
    }
}
