// Plain stand-in of the host platform: the enabled process definitions of an entity are the
// "wf_procdef" rows with that "entitynumber" and "enable" not false (the entity and its fields are
// this stand-in's own; the project's code leaves them open).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkflowServiceHelper {

    public static List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        List<Map<String, Object>> procDefs = new ArrayList<>();
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        for (DynamicObject row : new HRBaseServiceHelper("wf_procdef").query("", new QFilter[]{filter})) {
            if (!Boolean.FALSE.equals(row.get("enable"))) {
                procDefs.add(new LinkedHashMap<>(row.getValues()));
            }
        }
        return procDefs;
    }
}
