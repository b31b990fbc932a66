// Plain stand-in of the host platform: releases a data lock ("bos_datamutex" row) an open view took.
package kd.bos.form.operate;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MutexHelper {

    public static boolean release(String entity, String op, String dataId) {
        QFilter filter = new QFilter("entity", "=", entity).and("op", "=", op).and("dataid", "=", dataId);
        return new HRBaseServiceHelper("bos_datamutex").deleteByFilter(new QFilter[]{filter}) > 0;
    }
}
