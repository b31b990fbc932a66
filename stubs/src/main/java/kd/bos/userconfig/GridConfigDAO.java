// Plain stand-in of the host platform: the grid settings users saved for themselves, kept as
// "bos_gridconfig" rows (formid, entrykey, user); the entity and its fields are this stand-in's own.
package kd.bos.userconfig;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class GridConfigDAO {

    /** Removes the current user's saved settings of the form's grid. */
    public void deleteGridConfig(String formId, String entryKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("entrykey", "=", entryKey)
                .and("user", "=", RequestContext.get().getCurrUserId());
        new HRBaseServiceHelper("bos_gridconfig").deleteByFilter(new QFilter[]{filter});
    }
}
