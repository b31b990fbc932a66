/*
 * Builds and saves score-record rows in the epa_objsetscorerecord entity, one row per evaluation
 * object passed in. Each row copies identifying fields from its evaluation object and gets the
 * same score, level and reason as the other rows. Every row is stamped with the current user and
 * one shared timestamp. The base class saves the rows through the helper returned by
 * getServiceHelper.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjsetscorerecordEntityService extends BaseOpmcEntityService {

    /**
     * This one static helper is used both to create empty rows here and by the base class, which
     * reaches it through getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_objsetscorerecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public static ObjsetscorerecordEntityService getInstance() {
        return ServiceFactory.getService(ObjsetscorerecordEntityService.class);
    }

    /**
     * @return java.lang.Object[]----返回:保存结果
     * @Description: 根据评估对象集合保存内容
     * @param:[evals]  评估对象集合
     **/
    public Object[] saveEntityByEval(DynamicObjectCollection evals, BigDecimal score, String level,
            Object reason) {
        // Null or empty input returns an empty array and never calls save.
        if (CollectionUtils.isEmpty(evals)) {
            return new Object[0];
        }
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // User and time are read once, so every row in the batch shares the same creator, modifier
        // and timestamps.
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();

        for (DynamicObject eval : evals) {
            DynamicObject dy = HELPER.generateEmptyDynamicObject();
            dy.set("actevalobj", eval.getLong("id"));
            dy.set("activity", eval.get("activity.id"));
            dy.set("perforg", eval.get("perforg.id"));
            dy.set("assessyear", eval.getLong("assessyear"));
            dy.set("assessperiod", eval.getString("assessperiod"));
            // A null score is stored as zero and an empty level as "", so these columns are always
            // filled; reason is stored exactly as given.
            dy.set("score", Objects.isNull(score) ? BigDecimal.ZERO : score);
            dy.set("level", StringUtils.isEmpty(level) ? "" : level);
            // Each row's changetype comes from its own object's evalfinishtype, so it can differ
            // from row to row.
            dy.set("changetype", eval.getString("evalfinishtype"));
            dy.set("reason", reason);
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("creator", userId);
            dy.set("createtime", date);
            dyColl.add(dy);
        }
        // All rows are saved in one call, and the array that call returns is passed back to the
        // caller.
        return super.save(dyColl);
    }
}
