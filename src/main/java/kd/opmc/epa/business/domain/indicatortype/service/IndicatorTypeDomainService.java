/*
 * Prepares the indicator-type selection popup before it opens by writing permission-filter
 * parameters into its custom params. It sets an organization-scope flag, the current view's
 * check-right app id, and a fixed entity number and property key. When a parent view exists, it
 * also forwards the parent's platform-task flag and, if that flag is set, an affiliate admin org
 * id.
 */
package kd.opmc.epa.business.domain.indicatortype.service;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class IndicatorTypeDomainService {

    public void beforeIndicatorTypeSelected(BeforeF7SelectEvent evt, IFormView view) {
        // 指标库标准数据权限
        FormShowParameter showParameter = evt.getFormShowParameter();
        showParameter.getCustomParams().put("organizationScopePermFlag", Boolean.TRUE.toString());

        // 应用权限过滤
        String checkRightAppId = view.getFormShowParameter().getCheckRightAppId();
        showParameter.getCustomParams().put("authorizedAppId", checkRightAppId);

        // 组织业务对象扩展权限
        showParameter.getCustomParams().put("authorizedEntityNumber", "pbs_indicatortype");
        showParameter.getCustomParams().put("authorizedPropKey", "adminorgbo");

        IFormView parentView = view.getParentView();
        if (parentView != null) {
            // 如果是从平台任务申请的，将主管组织传到弹窗内，授权取主管组织的被评估组织
            Object isFromPlatformTask = parentView.getFormShowParameter().getCustomParams().get("isFromPlatformTask");
            // The flag is copied even when it is absent, so the popup always receives this key,
            // possibly with a null value.
            showParameter.getCustomParams().put("isFromPlatformTask", isFromPlatformTask);
            if (isFromPlatformTask != null) {
                // Read from the grandparent view's data entity, so when the flag is present this
                // method needs two levels of parent views.
                String authorizedPerfFileOrg = parentView.getParentView().getModel().getDataEntity().getString("affiliateadminorg.id");
                showParameter.setCustomParam("authorizedPerfFileOrg", authorizedPerfFileOrg);
            }
        }
    }
}
