// Small working replacement of a sibling module: operation logs kept as rows of hbp_operatelog in the store.
package kd.hr.hbp.business.service.operatelog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperateLogService {

    /** The operation log rows this stand-in keeps. */
    public static final String LOG_ENTITY = "hbp_operatelog";

    /** Writes one operation log row: app, form, operation key, name and description, user and time. */
    public static void commonWriteLog(String appId, String formId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc) {
        DynamicObject log = new DynamicObject(LOG_ENTITY);
        log.set("appid", appId);
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("opname", opName == null ? null : opName.loadKDString());
        log.set("opdesc", opDesc == null ? null : opDesc.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        new HRBaseServiceHelper(LOG_ENTITY).save(log);
    }
}
