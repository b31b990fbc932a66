// Small working replacement of a sibling module: tips are "hrcs_tip" rows (formid, key, content);
// the entity and its fields are this stand-in's own, the project's code leaves them open.
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class HRCSTipServiceImpl implements IHRCSTipService {

    /** The contents of the tips of the form's field, in id order. */
    @Override
    public List<String> getTips(String formId, String key, DynamicObject data) {
        QFilter filter = new QFilter("formid", "=", formId).and("key", "=", key);
        List<String> tips = new ArrayList<>();
        for (DynamicObject tip : new HRBaseServiceHelper("hrcs_tip").query("content", new QFilter[]{filter}, "id")) {
            tips.add(tip.getString("content"));
        }
        return tips;
    }
}
