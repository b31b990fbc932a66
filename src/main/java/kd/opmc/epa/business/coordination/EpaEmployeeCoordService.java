/*
 * Coordination addressing service for the epa_empcoordination scene, built on
 * AbstractEmployeeCoordService. Before rule generation it tells the context to skip message-change
 * group validation for pmd_perffile. Before rule params are saved, it looks up each param's change
 * record and the blacklist of change events for epa_empcoordverifbill in two batch queries. It
 * then marks params whose event is blacklisted with a fail message, and afterwards hands every
 * stage to the base implementation.
 */
package kd.opmc.epa.business.coordination;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordService;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;

/**
 * <p>组织绩效协同寻址服务<br/>
 */
public class EpaEmployeeCoordService extends AbstractEmployeeCoordService {
    @Override
    protected String ruleParamEntityName() {
        // Names the rule-parameter entity the base service reads and writes.
        return "epa_empcoordruleparam";
    }

    /**
     * 引擎执行前操作
     *
     * @param dynamicObjects      协同规则引擎参数对象
     * @param employeeCoordContext        协同上下文参数
     * @return 运行时参数
     */
    @Override
    protected Map<String, Object> beforeGenerate(DynamicObject[] dynamicObjects, EmployeeCoordContext employeeCoordContext) {
        // 绩效档案跳过信息变更分组的校验
        Set<String> skipGroups = new HashSet<>(4);
        skipGroups.add(EmpChangeGroupEnum.MSG_CHANGE.getGroup());
        // put replaces any skip set already registered for pmd_perffile with this one-element set.
        employeeCoordContext.getSkipValidateGroup().put("pmd_perffile", skipGroups);

        // No extra runtime parameters are supplied; the map is empty.
        return new HashMap<>(8);
    }

    /**
     * 校验单保存前处理
     *
     * @param verifBills    校验单
     * @param stage         校验单生成阶段
     * @param ctx           上下文
     */
    @Override
    protected void beforeVerifBillSave(DynamicObject[] verifBills, VerifBillStageEnum stage, EmployeeCoordContext ctx) {
        // A null or empty array returns early, so the base beforeVerifBillSave is not called in
        // that case.
        if (null == verifBills || verifBills.length == 0) {
            return;
        }
        // Only BEFORE_PARAM_SAVE does extra work here; other stages go straight to the base call.
        switch (stage) {
            case BEFORE_PARAM_SAVE:
                // 回写失败消息，不支持当前变动事件处理
                // 1.查询所有变动记录，返回以记录id为key的Map
                Map<Long, DynamicObject> chgRecordMap = getChgRecordMap(Arrays.asList(verifBills));
                // 2.查询所有黑名单中变动事件的ID
                Set<Long> blacklistIds = getChgEventBlacklistIds();
                // 3.变动事件属于黑名单的，写入失败消息
                for (DynamicObject ruleParamDy : verifBills) {
                    // Objects without a failmessage property are left untouched.
                    if (ruleParamDy.containsProperty("failmessage")) {
                        long chgRecordId = ruleParamDy.getLong("chgrecordid");
                        // Params whose change record was not found by the batch query are not
                        // marked.
                        if (chgRecordMap.containsKey(chgRecordId)) {
                            // The event id is reached through the record's change category.
                            long chgEventId = chgRecordMap.get(chgRecordId).getLong("chgcategory.chgevent.id");
                            if(blacklistIds.contains(chgEventId)){
                                // Overwrites any earlier failmessage. For example, event 42 on the
                                // blacklist gives "unsupported chgevent for 42".
                                ruleParamDy.set("failmessage", "unsupported chgevent for " + chgEventId);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Runs after the marking, so base processing sees the fail messages.
        super.beforeVerifBillSave(verifBills, stage, ctx);
    }

    @Override
    public String sceneNumber() {
        return "epa_empcoordination";
    }

    @Override
    public String coordAppId() {
        return "epa";
    }

    @Override
    public String coordCloudId() {
        return "opmc";
    }

    /**
     * 获取所有协同变动事件黑名单的所有的变动事件ID
     *
     * @return 变动事件ID集合
     */
    private Set<Long> getChgEventBlacklistIds() {
        // 查询变动事件黑名单所有变动事件ID,所属的单据类型 = 绩效协同校验单
        HRBaseServiceHelper blacklistHelper = new HRBaseServiceHelper("hrcs_chgeventblacklist");
        QFilter verifBillTypeFilter = new QFilter("verifbilltype.number", "=", "epa_empcoordverifbill");
        DynamicObjectCollection blacklistDyList = blacklistHelper.queryOriginalCollection(
                "chgevent.id", new QFilter[]{verifBillTypeFilter});
        // No blacklist rows gives an empty set, so nothing is marked.
        if (CollectionUtils.isEmpty(blacklistDyList)) {
            return Collections.emptySet();
        }
        // Drops 0 ids, so blacklist rows without an event never match.
        return blacklistDyList.stream()
                .map(dy -> dy.getLong("chgevent.id"))
                .filter(id -> id != 0L)
                .collect(Collectors.toSet());
    }

    /**
     * 根据引擎参数，返回以变动记录ID为key的变动记录Map
     *
     * @param engineParamList 引擎参数列表
     * @return key：变动记录ID， value：变动记录
     */
    private Map<Long, DynamicObject> getChgRecordMap(List<DynamicObject> engineParamList) {
        if (CollectionUtils.isEmpty(engineParamList)) {
            return Collections.emptyMap();
        }
        // 查询引擎参数绑定的所有变动记录ID
        Set<Long> chgRecordIds = engineParamList.stream()
                .map(dy -> dy.getLong("chgrecordid"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(chgRecordIds)) {
            return Collections.emptyMap();
        }
        // 批量查询所有变动记录
        HRBaseServiceHelper chgRecordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObjectCollection chgRecordDyList = chgRecordHelper.queryOriginalCollection(
                "id,isappend,chgcategory.chgevent.id",
                new QFilter[]{new QFilter("id", "in", chgRecordIds)});
        // Record id to record row, with the last row winning on a duplicate id.
        return chgRecordDyList.stream().collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy,
                (oldValue, newValue) -> newValue));
    }
}
