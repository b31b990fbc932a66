/*
 * Works out which records of a base data entity the current form may offer, based on organization
 * permission. getAccessibleIds reads the form's custom parameters and parent view to choose one of
 * two sources of organizations. It then asks AuthorizedDomainService for the ids permitted to
 * those organizations and logs each step.
 */
package kd.opmc.epa.business.domain.permission.service;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.pbs.business.domain.authorized.AuthorizedDomainService;

/**
 * description: 权限校验公共方法
 */
public class PermissionDomainService {

    /**
     * Keys of the custom parameters read from the form show parameter.
     */
    private static final String FROM = "from";
    private static final String OBJ_ID = "obj_id";
    private static final Log LOG = LogFactory.getLog(PermissionDomainService.class);

    /**
     * 获取有权限的字典Id集合
     *
     * @param view       - 当前表单视图
     * @param result     - 有权限的组织结果
     * @param entityName - 基础资料字典名
     * @return 有权限的字典Id集合
     */
    public Set<Long> getAccessibleIds(IFormView view, AuthorizedOrgResult result, String entityName) {
        String from = (String) view.getFormShowParameter().getCustomParam(FROM);
        String parentViewEntityId = view.getParentView().getEntityId();
        Long adminOrgId = null;
        Set<Long> permittedLibIds = null;
        // When the form is opened from epa_tobetargetformulate, or under an epa_indicatorgroup
        // parent, every organization the user holds permission for is used.
        if ("epa_tobetargetformulate".equals(from)
                || "epa_indicatorgroup".equals(parentViewEntityId)) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            LOG.info("entityName : {}, hasPermOrgs: {}", entityName, hasPermOrgs);
            permittedLibIds = new AuthorizedDomainService().getPermittedIdsByOrg(entityName, hasPermOrgs);
        } else {
            // In any other case, the organization comes from the evaluation object named by
            // obj_id, namely its performance file's affiliated admin org. The cast requires that
            // parameter to be a Long.
            Long objId = (Long) view.getFormShowParameter().getCustomParam(OBJ_ID);
            // A missing or zero obj_id, or no matching evaluation object, leaves adminOrgId null.
            if (objId != null && objId != 0) {
                QFilter actEvaObjFilter = new QFilter("id", "=", objId);
                ActivityEvaluationObjectEntityService actEvaluObjectEntityService = new ActivityEvaluationObjectEntityService();
                DynamicObject actEvaObjDyn = actEvaluObjectEntityService
                        .queryOriginalOne("perffile.affiliateadminorg.id", actEvaObjFilter);
                if (actEvaObjDyn != null) {
                    adminOrgId = actEvaObjDyn.getLong("perffile.affiliateadminorg.id");
                }
            }
            LOG.info("entityName : {}, adminOrgId: {}", entityName, adminOrgId);
            // When no organization was found, an empty list is passed instead of a list holding
            // null.
            permittedLibIds = new AuthorizedDomainService().getPermittedIdsByOrg(entityName, adminOrgId != null ? Collections.singletonList(adminOrgId) : Collections.emptyList());
        }
        LOG.info("entityName : {}, permittedLibIds: {}", entityName, permittedLibIds);
        return permittedLibIds;
    }

}
