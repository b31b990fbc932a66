/*
 * Reads records of the interview object entity "epa_interobj" through one static
 * HRBaseServiceHelper, which the base class also uses. An interview object belongs to its
 * interview activity through the "interact" reference, and its interview status sits in
 * "interstatus": "10" (InterActStatusEnum.TO_BE) for an object not yet started. The code does not
 * name the status of an object whose interview is under way; "20" is chosen here, after the "20"
 * an interview activity is set to when it starts.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class InterviewObjEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interobj");

    /**
     * Interview status of an object whose interview is under way (chosen, see the file comment).
     */
    private static final String IN_PROGRESS_STATUS = "20";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Whether the interview activity has an object whose interview is under way.
     */
    public boolean isExistsInProgress(Long intActivityId) {
        QFilter filter = new QFilter("interact", QCP.equals, intActivityId);
        filter.and(new QFilter("interstatus", QCP.equals, IN_PROGRESS_STATUS));
        return HELPER.isExists(new QFilter[]{filter});
    }

    /**
     * Whether the interview activity has any interview object.
     */
    public boolean isExistsIntObj(Long intActivityId) {
        QFilter filter = new QFilter("interact", QCP.equals, intActivityId);
        return HELPER.isExists(new QFilter[]{filter});
    }

    /**
     * Number of interview objects of the interview activity.
     */
    public int countByIntActivityId(Long intActivityId) {
        QFilter filter = new QFilter("interact", QCP.equals, intActivityId);
        return HELPER.count(new QFilter[]{filter});
    }

    /**
     * The given fields of the interview objects with these ids.
     */
    public DynamicObject[] queryInterviewobjsById(String selectFields, List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * The interview objects of the interview activity that have left the to-be status, with their
     * interview flow.
     */
    public DynamicObject[] queryInterObjNoTOBe(Long intActivityId) {
        QFilter filter = new QFilter("interact", QCP.equals, intActivityId);
        filter.and(new QFilter("interstatus", QCP.not_equals, InterActStatusEnum.TO_BE.getCode()));
        return HELPER.query("id,interflow", new QFilter[]{filter});
    }
}
