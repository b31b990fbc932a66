// Small working replacement of a sibling module: the customer's own words for standard terms, rows
// of "pbs_customterminology" ("term" is replaced by "customterm"; the entity and fields are this
// stand-in's own, the project's code leaves them open).
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CustomTerminologyDomainService {

    /** The text with every configured term replaced by the customer's word for it. */
    public String getCusTerminology(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (DynamicObject row : new HRBaseServiceHelper("pbs_customterminology").query("term,customterm", null, "id")) {
            String term = row.getString("term");
            String custom = row.getString("customterm");
            if (term != null && !term.isEmpty() && custom != null) {
                result = result.replace(term, custom);
            }
        }
        return result;
    }
}
