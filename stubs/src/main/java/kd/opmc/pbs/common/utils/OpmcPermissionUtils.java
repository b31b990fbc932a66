// Small working replacement of a sibling module: a user holds a permission item on an entity when
// a "perm_userperm" row names the user, the app, the entity and the item.
package kd.opmc.pbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OpmcPermissionUtils {

    public static boolean checkPermission(String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and("app", "=", appId).and("entity", "=", entity).and("permitem", "=", permItem);
        return new HRBaseServiceHelper("perm_userperm").isExists(new QFilter[]{filter});
    }
}
