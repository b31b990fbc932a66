/*
 * Reads the epa_objimportscoreind entity through the inherited base-class queries, with
 * getInstance kept for SDK callers.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 业务对象 导入分数的区域指标
 */
public class ObjImportScoreIndEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objimportscoreind");

    /**
     * 仅用作sdk使用，内部一律使用构造方法
     */
    @SdkDeprecated
    public static ObjImportScoreIndEntityService getInstance() {
        return ServiceFactory.getService(ObjImportScoreIndEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryOneByAreaInstId(long areaInstId){
        // Matches on the area instance id and returns one record with its last modifier,
        // modification time and area name, the same projection that ObjCrossIndicatorEntityService
        // uses.
        QFilter qFilter = new QFilter("area","=", areaInstId);
        return super.queryOne("modifytime, modifier, areaname", new QFilter[]{qFilter});
    }
}
