/*
 * Gives access to records of the entity "epa_scheme" under the activity package's name:
 * getInstance returns the instance held by ServiceFactory. The scheme entity service proper is
 * SchemeBaseInfoEntityService, which this class extends, so it shares that class's helper and
 * queries.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService;

public class AssessSchemeEntityService extends SchemeBaseInfoEntityService {

    public static AssessSchemeEntityService getInstance() {
        return ServiceFactory.getService(AssessSchemeEntityService.class);
    }
}
