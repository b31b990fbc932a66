/*
 * Caches, per tenant, whether each page area is shown and whether it can be updated. The key joins
 * activity, node type id, node parameter and page registration id with hyphens. updateMap fills
 * both maps from queryAreaPermission rows. The static block runs it once at class load, and every
 * getter reloads when its map has no entry for the current tenant. String getters return the raw
 * setting, while Boolean getters turn it into a flag through AreaDisplayEnum values. getTenantId
 * is also the tenant source for the field and controlled-item caches.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;
import kd.opmc.epa.common.enums.per.AreaDisplayEnum;

/**
 * 动态控权 - 版面
 */
public class PermissionAreaMap extends AbstractPermissionMap{

    /**
     * 版面区域显示，动态控权所需要的具体值
     */
    private static final ConcurrentHashMap<String,Map<String,String>> AREA_DISPlAY_MAP = new ConcurrentHashMap<>();

    /**
     * 版面区域更新，动态控权所需要的具体值
     */
    private static final ConcurrentHashMap<String,Map<String,String>> AREA_UPDATE_MAP = new ConcurrentHashMap<>();

    /**
     * LOGGER 日志
     */
    private static Log LOGGER = LogFactory.getLog(PermissionAreaMap.class);

    /**
     * 无请求上下文时使用的默认租户id
     */
    private static final String DEFAULT_TENANTID = "DEFAULT_TENANTID";

    /****初始化动态控权缓存****/
    static {
        // Runs at class load; with no request context this fills the DEFAULT_TENANTID slot, so a
        // real tenant's first lookup still triggers its own load.
        updateMap();
    }

    /**
     * 获取版面是否显示的控权属性值
     * @return
     */
    public static String getAreaDisplayMapValue(String areaDisplayKey){
        // The containsKey check and the reload are separate steps, so two threads may both call
        // updateMap; putIfAbsent in updateMap keeps whichever values arrive first.
        if(!AREA_DISPlAY_MAP.containsKey(getTenantId())){
            updateMap();
        }
        // After updateMap the tenant map exists, so this returns null only when the key has no
        // configured row.
        return AREA_DISPlAY_MAP.get(getTenantId()).get(areaDisplayKey);
    }

    /**
     * 获取版面是否可更新的控权属性值
     * @return
     */
    public static String getAreaUpdateMapValue(String areaUpdateKey){
        if(!AREA_UPDATE_MAP.containsKey(getTenantId())){
            updateMap();
        }
        return AREA_UPDATE_MAP.get(getTenantId()).get(areaUpdateKey);
    }

    /**
     * 获取版面是否显示的控权值
     * @return
     */
    public static Boolean getAreaDisplay(String areaDisplayKey){
        if(!AREA_DISPlAY_MAP.containsKey(getTenantId())){
            updateMap();
        }
        String strBindingVariablebolver = AREA_DISPlAY_MAP.get(getTenantId()).get(areaDisplayKey);
        // Both open states count as displayed; null (no row for the key) and any other value give
        // FALSE.
        if (AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取版面是否可更新的控权值
     * @return
     */
    public static Boolean getAreaUpdate(String areaUpdateKey){
        if(!AREA_UPDATE_MAP.containsKey(getTenantId())){
            updateMap();
        }
        String strBindingVariablebolver = AREA_UPDATE_MAP.get(getTenantId()).get(areaUpdateKey);
        if (AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 更新全局map
     */
    public static synchronized void updateMap(){
        //获取当前租户标识
        String tenantId = getTenantId();
        LOGGER.info("动态控权预置数据配置读取：加载租户{}配置",tenantId);
        DynamicObject[] dynamicObjects = new PerformaceSettingsEntityService().queryAreaPermission();
        // 先在本地HashMap中填充，填充完成后再放入全局map
        // Filled from copies of the published maps and published whole after the loop, so the
        // getters' get(tenantId) is never null, even when the query returns no rows.
        Map<String,String> displayValues = new HashMap<>(AREA_DISPlAY_MAP.getOrDefault(tenantId, new HashMap<>()));
        Map<String,String> updateValues = new HashMap<>(AREA_UPDATE_MAP.getOrDefault(tenantId, new HashMap<>()));
        //初始化动态控权版权区域map
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Key example: activity A, node type 5, parameter p and page 7 give A-5-p-7.
            // putIfAbsent keeps the first row for a key, and a later call never overwrites cached
            // values, so changed settings are not picked up for a tenant already loaded.
            displayValues.putIfAbsent(
                    new StringBuilder(dynamicObject.getString("activity"))
                    .append("-").append(dynamicObject.getLong("pbsnodetypeid.id"))
                    .append("-").append(dynamicObject.getString("nodeparameter"))
                    .append("-").append(dynamicObject.getLong("areapageregid.id"))
                    .toString(),dynamicObject.getString("areadisplay"));

            // Uses the same key as the display map, so one row sets both the display and the
            // update value for a page area.
            updateValues.putIfAbsent(
                    new StringBuilder(dynamicObject.getString("activity"))
                    .append("-").append(dynamicObject.getLong("pbsnodetypeid.id"))
                    .append("-").append(dynamicObject.getString("nodeparameter"))
                    .append("-").append(dynamicObject.getLong("areapageregid.id"))
                    .toString(),dynamicObject.getString("areaupdate"));
        }
        AREA_DISPlAY_MAP.put(tenantId, displayValues);
        AREA_UPDATE_MAP.put(tenantId, updateValues);
    }

    /**
     * 获取当前租户id
     */
    public static String getTenantId(){
        // Falls back to DEFAULT_TENANTID when no request context exists, so all such calls share
        // one cache slot.
        return RequestContext.get() != null ? RequestContext.get().getTenantId() : DEFAULT_TENANTID;
    }
}
