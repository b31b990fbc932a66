// Small working replacement of a sibling module: the to-do messages of the pss app, kept as
// "pss_todomsg" rows (objnumber, handler, status "1" open / "2" expired).
package kd.opmc.pbs.business.localinvoke;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PssTodoMsgService {

    private static final HRBaseServiceHelper TODO = new HRBaseServiceHelper("pss_todomsg");

    /** Each map is one message; one already held for the same object and handler is updated. */
    public void saveOrUpdateTodoMsg(List<Map<String, Object>> messages) {
        for (Map<String, Object> message : messages) {
            QFilter same = new QFilter("objnumber", "=", message.get("objnumber"))
                    .and("handler", "=", message.get("handler"));
            DynamicObject row = TODO.queryOne("", new QFilter[]{same});
            if (row == null) {
                row = TODO.generateEmptyDynamicObject();
            }
            for (Map.Entry<String, Object> e : message.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            row.set("status", "1");
            TODO.saveOne(row);
        }
    }

    public void expireConfirmTodoMsgByObjAndHandlerId(String objNumber, List<Long> handlers) {
        QFilter filter = new QFilter("objnumber", "=", objNumber).and("handler", "in", handlers);
        for (DynamicObject row : TODO.query("", new QFilter[]{filter})) {
            row.set("status", "2");
            TODO.saveOne(row);
        }
    }

    public Set<Long> getConfirmTodoMsgTodoHandlers(String objNumber) {
        Set<Long> handlers = new HashSet<>();
        QFilter filter = new QFilter("objnumber", "=", objNumber).and("status", "=", "1");
        for (DynamicObject row : TODO.query("", new QFilter[]{filter})) {
            handlers.add(row.getLong("handler"));
        }
        return handlers;
    }
}
