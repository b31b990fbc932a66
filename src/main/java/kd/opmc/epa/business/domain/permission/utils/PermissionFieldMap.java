/*
 * Caches, per tenant, field-level display, update and required settings for six page areas. The
 * key joins activity, node type id, node parameter and field registration id with hyphens.
 * updateMap calls initializeFieldMaps once per area; each call queries that area's rules and
 * merges their field entries into the same three tenant maps. The static block loads at class
 * init, and each getter reloads when its map lacks the current tenant. String getters return the
 * raw setting, while Boolean getters map it to a flag through FieldDisplayEnum, FieldUpdateEnum or
 * FieldRequiredEnum.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;

/**
 * @description 动态控权 - 字段控权
 */
public class PermissionFieldMap extends AbstractPermissionMap{

    /**
     * 字段显示动态控权map
     */
    private static final ConcurrentHashMap<String, HashMap<String, String>> FIELD_DISPlAY_MAP = new ConcurrentHashMap<>();

    /**
     * 字段更新动态控权map
     */
    private static final ConcurrentHashMap<String, HashMap<String, String>> FIELD_UPDATE_MAP = new ConcurrentHashMap<>();

    /**
     * 字段必填动态控权map
     */
    private static final ConcurrentHashMap<String, HashMap<String, String>> FIELD_REQUIRED_MAP = new ConcurrentHashMap<>();

    /**
     * 加载中的字段控权map，仅在updateMap持锁时读写，加载完成后整体发布
     */
    private static final HashMap<String, HashMap<String, String>> STAGED_DISPLAY_MAP = new HashMap<>();
    private static final HashMap<String, HashMap<String, String>> STAGED_UPDATE_MAP = new HashMap<>();
    private static final HashMap<String, HashMap<String, String>> STAGED_REQUIRED_MAP = new HashMap<>();

    /****初始化动态部分控权缓存****/
    static {
       // Runs when the class loads; getTenantId delegates to PermissionAreaMap, so this also
       // initializes that class and its area cache.
       updateMap();
    }

    /**
     * @description 以版面为单位初始化字段控权数据
     */
    private static void initializeFieldMaps(Long areaValue) {
        //版面枚举对应的动态控权数据
        DynamicObject[] dynamicObjects = null;
        //当前版面为 人员信息页签动态控权规则
        if(AreaEnum.EMPINFO.getValue().equals(areaValue)){
            // Picks the query by area; an area value matching none of the branches leaves
            // dynamicObjects null, so only the empty tenant maps get created.
            dynamicObjects = new PerformaceSettingsEntityService().queryEmpFieldPermission();
        }
        //当前版面为 基本指标页签动态控权规则
        else if(AreaEnum.NORMINDCTR.getValue().equals(areaValue)){
            dynamicObjects = new PerformaceSettingsEntityService().queryNormalFieldPermission();
        }
        //当前版面为 加扣分情况页签动态控权规则
        else if(AreaEnum.PLUSMINUS.getValue().equals(areaValue)){
            dynamicObjects = new PerformaceSettingsEntityService().queryPlusFieldPermission();
        }
        //当前版面为 自定义指标页签动态控权规则
        else if(AreaEnum.CUSTOM.getValue().equals(areaValue)){
            dynamicObjects = new PerformaceSettingsEntityService().queryCustomFieldPermission();
        }
        //当前版面为 附件区域页签动态控权规则
        else if(AreaEnum.ATTACH.getValue().equals(areaValue)){
            dynamicObjects = new PerformaceSettingsEntityService().queryAttachFieldPermission();
        }
        //当前版面为 汇总区域页签动态控权规则
        else if(AreaEnum.SUM.getValue().equals(areaValue)){
            dynamicObjects = new PerformaceSettingsEntityService().querySumFieldPermission();
        }
        String tenantId = getTenantId();
        // 确保这个租户对应的mapkey存在，如果不存在，就创建一个空的HashMap
        if (!STAGED_DISPLAY_MAP.containsKey(tenantId) ||
            !STAGED_UPDATE_MAP.containsKey(tenantId) ||
            !STAGED_REQUIRED_MAP.containsKey(tenantId)) {
            // If any of the three staged maps lacks the tenant, all three are seeded from copies of
            // the published maps; putIfAbsent keeps staged maps already present.
            STAGED_DISPLAY_MAP.putIfAbsent(tenantId, new HashMap<>(FIELD_DISPlAY_MAP.getOrDefault(tenantId, new HashMap<>())));
            STAGED_UPDATE_MAP.putIfAbsent(tenantId, new HashMap<>(FIELD_UPDATE_MAP.getOrDefault(tenantId, new HashMap<>())));
            STAGED_REQUIRED_MAP.putIfAbsent(tenantId, new HashMap<>(FIELD_REQUIRED_MAP.getOrDefault(tenantId, new HashMap<>())));
        }
        // Null or empty query results add nothing.
        if (dynamicObjects != null && !HRObjectUtils.isEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The prefix is built once per rule row, for example A-5-p-, and is shared by all
                // of that row's field entries.
                StringBuilder stringBuilder = new StringBuilder(
                    dynamicObject.getString("activity")).append("-")
                    .append(dynamicObject.getLong("pbsnodetypeid.id")).append("-")
                    .append(dynamicObject.getString("nodeparameter")).append("-");
                for (DynamicObject entry : dynamicObject.getDynamicObjectCollection("fieldentry")) {
                    // Copies the prefix so that appending the field id does not change it for the
                    // next entry; field 9 gives A-5-p-9.
                    String key = new StringBuilder(stringBuilder).append(entry.getLong("areafieldregid.id")).toString();
                    // All six areas write into one map per tenant, so for a key seen twice the
                    // earlier area in updateMap's order wins, and reloading never replaces an
                    // existing value.
                    STAGED_DISPLAY_MAP.get(tenantId).putIfAbsent(key, entry.getString("fielddisplay"));
                    STAGED_UPDATE_MAP.get(tenantId).putIfAbsent(key, entry.getString("fieldupdate"));
                    STAGED_REQUIRED_MAP.get(tenantId).putIfAbsent(key, entry.getString("fieldrequired"));
                }
            }
        }
    }

    /**
     *  获取字段是否显示的控权属性值
     * @param areaDisplayKey
     * @return
     */
    public static String getAreaDisplayMapValue(String areaDisplayKey){
        if (!FIELD_DISPlAY_MAP.containsKey(getTenantId())){
            updateMap();
        }
        // Returns null when no entry matches the key; the tenant map itself always exists after
        // updateMap.
        return FIELD_DISPlAY_MAP.get(getTenantId()).get(areaDisplayKey);
    }

    /**
     * 获取字段是否可修改的控权属性值
     * @param areaUpdateKey
     * @return
     */
    public static String getAreaUpdateMapValue(String areaUpdateKey){
        // Like every getter here, a tenant missing from this map triggers a reload of all six
        // areas, not just the update settings.
        if(!FIELD_UPDATE_MAP.containsKey(getTenantId())){
            updateMap();
        }
        return FIELD_UPDATE_MAP.get(getTenantId()).get(areaUpdateKey);
    }

    /**
     * 获取字段是否可为空的控权属性值
     * @param areaRequiredKey
     * @return
     */
    public static String getAreaRequiredMapValue(String areaRequiredKey){
        if(!FIELD_REQUIRED_MAP.containsKey(getTenantId())){
            updateMap();
        }
        return FIELD_REQUIRED_MAP.get(getTenantId()).get(areaRequiredKey);
    }

    /***
     * 获取字段是否显示的控权值
     * @param areaDisplayKey
     * @return
     */
    public static Boolean getAreaDisplay(String areaDisplayKey){
        if(!FIELD_DISPlAY_MAP.containsKey(getTenantId())){
            updateMap();
        }
        String strBindingVariablebolver = FIELD_DISPlAY_MAP.get(getTenantId()).get(areaDisplayKey);
        // Four display values give TRUE; null or any other value gives FALSE.
        if (FieldDisplayEnum.OPEN_AND_DISABLED.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldDisplayEnum.AREA_ABOUT.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldDisplayEnum.OPEN_AND_DISABLED_AREA.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     *  获取字段是否可修改的控权值
     * @param areaUpdateKey
     * @return
     */
    public static Boolean getAreaUpdate(String areaUpdateKey){
        if(!FIELD_UPDATE_MAP.containsKey(getTenantId())){
            updateMap();
        }
        String strBindingVariablebolver = FIELD_UPDATE_MAP.get(getTenantId()).get(areaUpdateKey);
        // Three update values give TRUE; a missing key gives FALSE.
        if (FieldUpdateEnum.OPEN_AND_DISABLED.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldUpdateEnum.AREA_ABOUT.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取字段是否可以为空的控权值
     * @param areaRequiredKey
     * @return
     */
    public static Boolean getAreaRequired(String areaRequiredKey){
        if(!FIELD_REQUIRED_MAP.containsKey(getTenantId())){
            updateMap();
        }
        String strBindingVariablebolver = FIELD_REQUIRED_MAP.get(getTenantId()).get(areaRequiredKey);
        // Required follows the same rule: the three listed values give TRUE, and anything else,
        // including null, gives FALSE.
        if (FieldRequiredEnum.OPEN_AND_DISABLED.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldRequiredEnum.OPEN_CAN_CLOSE.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        if (FieldRequiredEnum.AREA_ABOUT.getValue().equals(strBindingVariablebolver)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 整理字段控权相关map
     */
    public static synchronized void updateMap() {
        //人员信息页签动态控权规则
        initializeFieldMaps(AreaEnum.EMPINFO.getValue());
        //基本指标页签动态控权规则
        initializeFieldMaps(AreaEnum.NORMINDCTR.getValue());
        //加扣分情况页签动态控权规则
        initializeFieldMaps(AreaEnum.PLUSMINUS.getValue());
        //附件区域页签动态控权规则
        initializeFieldMaps(AreaEnum.ATTACH.getValue());
        //自定义指标页签动态控权规则
        initializeFieldMaps(AreaEnum.CUSTOM.getValue());
        //汇总区域页签动态控权规则
        initializeFieldMaps(AreaEnum.SUM.getValue());
        String tenantId = getTenantId();
        FIELD_DISPlAY_MAP.put(tenantId, STAGED_DISPLAY_MAP.remove(tenantId));
        FIELD_UPDATE_MAP.put(tenantId, STAGED_UPDATE_MAP.remove(tenantId));
        FIELD_REQUIRED_MAP.put(tenantId, STAGED_REQUIRED_MAP.remove(tenantId));
    }

    /**
     * 获取当前租户id
     */
    private static String getTenantId(){
        // Shares PermissionAreaMap's tenant rule, including its DEFAULT_TENANTID fallback, so all
        // caches key tenants the same way.
        return PermissionAreaMap.getTenantId();
    }
}
