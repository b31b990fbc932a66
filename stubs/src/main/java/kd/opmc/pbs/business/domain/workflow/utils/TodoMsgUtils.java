// Small working replacement of a sibling module (to-do messages, plain stand-in): the open to-do
// messages ("pss_todomsg", see PssTodoMsgService) of evaluation objects, found by the object's id
// as "objnumber", are expired; the kind of expiry asked for is recorded as "expiretype".
package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TodoMsgUtils {

    public static void expiredTodoMsgToPSS(DynamicObject[] evalObjs, String type) {
        List<String> objNumbers = new ArrayList<>();
        for (DynamicObject evalObj : evalObjs) {
            objNumbers.add(String.valueOf(evalObj.getPkValue()));
        }
        HRBaseServiceHelper todo = new HRBaseServiceHelper("pss_todomsg");
        QFilter filter = new QFilter("objnumber", "in", objNumbers).and("status", "=", "1");
        for (DynamicObject row : todo.query("", new QFilter[]{filter})) {
            row.set("status", "2");
            row.set("expiretype", type);
            todo.saveOne(row);
        }
    }
}
