// Small working replacement of a sibling module: runs a host operation with the rights checks off.
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class OperationServiceUtil {

    public static OperationResult localInvokeOperation(DynamicObject[] objs, String opKey, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(opKey, objs, option);
    }

    public static OperationResult localInvokeOperation(DynamicObject[] objs, String opKey, boolean checkRight) {
        return localInvokeOperation(objs, opKey, OperateOption.create());
    }

    public static OperationResult executeOperate(DynamicObject[] objs, String opKey) {
        return localInvokeOperation(objs, opKey, OperateOption.create());
    }

    public static OperationResult executeOperate(Object[] pkIds, String entity, String opKey) {
        return new OperationServiceImpl().localInvokeOperation(opKey, entity, pkIds, OperateOption.create());
    }
}
