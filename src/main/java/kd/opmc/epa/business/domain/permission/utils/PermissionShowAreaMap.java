/*
 * Caches, per tenant, which controlled score item id applies to each key of activity, node type
 * id, node parameter and score content id. The cache is loaded from queryShowAreaPermission rows
 * and their scoreentry entries. A fixed map also gives each of seven score contents a sort
 * position. The static blocks run in source order, so the sort map exists before updateMap first
 * runs.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;

/**
 * @description 动态控权-受控项
 */
public class PermissionShowAreaMap extends AbstractPermissionMap{

    /**
     * 受控项缓存
     */
    private static final ConcurrentHashMap<String, Map<String, Long>> SHOW_AREA_MAP = new ConcurrentHashMap<>(16);

    /**
     * 月绩效受控项数组 对应的 指定顺序组
     */
    private static final Map<Long,Integer> SHOW_AREA_SEQ_MAP ;
    static {
        // 使用Collections.unmodifiableMap确保这个map是不可修改的
        SHOW_AREA_SEQ_MAP =  Collections.unmodifiableMap(new ConcurrentHashMap<Long, Integer>(){{
            //评优绩效月绩效——受控项配置值
            putIfAbsent(ScoreContentEnum.EVALSCORE.getValue(),10);
            // Positions rise by 10 in declaration order, for example EVALSCORE gets 10 and
            // OTHER_EVA gets 70; the unmodifiable wrapper rejects any later change.
            putIfAbsent(ScoreContentEnum.EVALDESC.getValue(),20);
            putIfAbsent(ScoreContentEnum.OLE.getValue(),30);
            putIfAbsent(ScoreContentEnum.OSE.getValue(),40);
            putIfAbsent(ScoreContentEnum.EVAL.getValue(),50);
            putIfAbsent(ScoreContentEnum.WEIGHT.getValue(),60);
            putIfAbsent(ScoreContentEnum.OTHER_EVA.getValue(),70);
        }});
    }

    /****初始化动态控权缓存****/
    static {
        updateMap();
    }

    /**
     * 获取 受控项
     */
    public static Long getAreaDisplayMapValue(String showareaKey){
        if(!SHOW_AREA_MAP.containsKey(getTenantId())){
            updateMap();
        }
        // Returns null when the key has no scoreentry row; a reload happens only when the tenant
        // is missing.
        return SHOW_AREA_MAP.get(getTenantId()).get(showareaKey);
    }

    /**
     * 获取锁对应的排序
     */
    public static Integer getAreaSeqMapValue(Long key){
        // Returns null for score contents outside the seven listed.
        return SHOW_AREA_SEQ_MAP.get(key);
    }

    /**
     * 月评优绩效，受控项更新
     */
    public static void updateMap(){
        String tenantId = getTenantId();
        DynamicObject[] dynamicObjects = new PerformaceSettingsEntityService().queryShowAreaPermission();
        Map<String, Long> loaded = new HashMap<>();

        for (DynamicObject dynamicObject : dynamicObjects) {

            // The key prefix is rebuilt for each entry; the last segment is the score content id,
            // for example A-5-p-3, and the value is the controlled item id.
            for (DynamicObject entry : dynamicObject.getDynamicObjectCollection("scoreentry")) {
                StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("activity")).append("-")
                        .append(dynamicObject.getLong("pbsnodetypeid.id")).append("-")
                        .append(dynamicObject.getString("nodeparameter")).append("-");
                stringBuilder.append(entry.getLong("scoreshowareaid.scorecontent.id"));
                // When two entries under one node have the same score content, the first item id
                // is kept.
                loaded.putIfAbsent(stringBuilder.toString(),entry.getLong("scoreshowareaid.id"));
            }
        }
        Map<String, Long> existing = SHOW_AREA_MAP.putIfAbsent(tenantId, new ConcurrentHashMap<>(loaded));
        if (existing != null) {
            loaded.forEach(existing::putIfAbsent);
        }
    }

    /**
     * 获取当前租户id
     */
    private static String getTenantId(){
        return PermissionAreaMap.getTenantId();
    }


}
