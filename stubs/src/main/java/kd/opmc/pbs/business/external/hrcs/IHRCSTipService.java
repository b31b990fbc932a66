// Small working replacement of a sibling module: the tips configured for a form's field.
package kd.opmc.pbs.business.external.hrcs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHRCSTipService {

    List<String> getTips(String formId, String key, DynamicObject data);
}
