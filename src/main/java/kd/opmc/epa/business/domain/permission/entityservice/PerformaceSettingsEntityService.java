/*
 * Reads node and area display permissions from epa_performacesettings through a shared helper.
 * Every query returns activity, pbsnodetypeid.id and nodeparameter, so callers can match each row
 * to an activity and node. The first two queries return area-level or score-area settings. The
 * field-permission queries share one field list and differ only in the AreaEnum value that picks
 * the area page.
 */
package kd.opmc.epa.business.domain.permission.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class PerformaceSettingsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_performacesettings");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Passing null as the filter reads the area display and update flags for every row, with no
     * restriction.
     */
    public DynamicObject[] queryAreaPermission() {
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,areapageregid.id,"
                + "areadisplay, areaupdate",
                null);
    }

    public DynamicObject[] queryShowAreaPermission() {
        // Filters with scoreentry != null and returns, for each score entry, its display area id
        // and content id.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,scoreentry.scoreshowareaid,"
                + "scoreentry.scorecontentid",
                new QFilter("scoreentry", "!=", null).toArray());
    }

    public DynamicObject[] queryEmpFieldPermission() {
        // Returns the per-field display, update and required flags and the field registration id,
        // limited to settings whose area page is AreaEnum.EMPINFO. The five methods below repeat
        // this field list, so any change to it must be made in each of them.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,"
                + "fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.EMPINFO.getValue()).toArray());
    }

    public DynamicObject[] queryNormalFieldPermission() {
        // Same field list, for the AreaEnum.NORMINDCTR area page.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,"
                        + "fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.NORMINDCTR.getValue()).toArray());
    }

    public DynamicObject[] queryPlusFieldPermission() {
        // Same field list, for the AreaEnum.PLUSMINUS area page.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,"
                        + "fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.PLUSMINUS.getValue()).toArray());
    }

    public DynamicObject[] queryAttachFieldPermission() {
        // Same field list, for the AreaEnum.ATTACH area page.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,"
                        + "fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.ATTACH.getValue()).toArray());
    }

    public DynamicObject[] querySumFieldPermission() {
        // Same field list, for the AreaEnum.SUM area page.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,"
                        + "fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.SUM.getValue()).toArray());
    }

    public DynamicObject[] queryCustomFieldPermission() {
        // Same field list, for the AreaEnum.CUSTOM area page.
        return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,"
                        + "fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
                new QFilter("areapageregid.id", "=", AreaEnum.CUSTOM.getValue()).toArray());
    }
}
