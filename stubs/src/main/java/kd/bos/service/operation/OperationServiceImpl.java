// Plain stand-in of the host platform: runs an operation of an entity. The host's operation
// plugins are not here: "delete" deletes the rows, every other operation saves them; each call is
// recorded as a "bos_operationlog" row (entity, opkey, pkids).
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceImpl {

    /**
     * The option is ignored and no validation runs, so every object is reported as a success; the
     * host hands the option to the operation and reports objects that fail its checks.
     */
    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        String entity = null;
        for (DynamicObject obj : objs) {
            entity = obj.getEntityName();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            if ("delete".equals(opKey)) {
                helper.deleteOne(obj.getPkValue());
            } else {
                helper.saveOne(obj);
            }
            ids.add(obj.getPkValue());
        }
        result.getSuccessPkIds().addAll(ids);
        log(entity, opKey, ids);
        return result;
    }

    public OperationResult localInvokeOperation(String opKey, String entity, Object[] pkIds, OperateOption option) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        if ("delete".equals(opKey)) {
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
            OperationResult result = new OperationResult();
            result.getSuccessPkIds().addAll(Arrays.asList(pkIds));
            log(entity, opKey, Arrays.asList(pkIds));
            return result;
        }
        return localInvokeOperation(opKey, helper.loadDynamicObjectArray(pkIds), option);
    }

    private static void log(String entity, String opKey, List<Object> ids) {
        HRBaseServiceHelper logs = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject row = logs.generateEmptyDynamicObject();
        row.set("entity", entity);
        row.set("opkey", opKey);
        row.set("pkids", new ArrayList<>(ids));
        logs.saveOne(row);
    }
}
