/*
 * Works out which process permission setting applies to an evaluation step, then turns that
 * setting's areas and fields into lookup maps, ending in a show/hide map for the evaluation score
 * field. getSonPermMapByRunnode drives the path. It maps a running node to its node definition,
 * and getProcessPermSetting then finds the setting id through getProcessPermSettingId and loads
 * the area entries. convert2MapByAreaConf and change2PermMap index areas and fields by id, and the
 * area's field rows are checked against them. All methods are static and share no state, and each
 * call creates its own application service.
 */
package kd.opmc.epa.business.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;

/**
 * 考核总体环节权限工具类
 */
public class EvalOverallPermUtils {

    /**
     * 获取流程节点的流程权限设置
     */
    public static List<ContentAreaEntryEvaDto> getProcessPermSetting(long flowNodeDefId,Long actEvalObjId,Long flowrunodeId) {
       // The id is 0 whenever no activity or setting is found, and it is still passed to the query
       // unchanged.
       Long processPermSetting = getProcessPermSettingId(flowNodeDefId,actEvalObjId,flowrunodeId);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
       List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList =APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSetting,flowNodeDefId);

       return contentAreaEntryEvaDtoList;

    }

    /**
     * Takes the activity from one of two sources: the evaluation object's activity on the main
     * flow, or the pbs_flowrunode row's activity on a sub flow. The result is that activity's
     * dynamicpermission reference. Every missing input or missing row yields 0, so callers cannot
     * tell "not found" from "no setting configured".
     */
    public static Long getProcessPermSettingId(long flowNodeDefId,Long actEvalObjId,Long flowrunodeId){
        Long activityId=0l;
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Both null and 0 count as absent, so an id of 0 falls through to the sub-flow branch and
        // then needs flowrunodeId.
        if(actEvalObjId!=null && actEvalObjId!=0l){
            //走考核主题的主流程
            DynamicObject[] actEvalObjDyn = APP_SERVICE.queryActEvalObjInfos(Collections.singletonList(actEvalObjId));
            if(null == actEvalObjDyn || actEvalObjDyn.length == 0 || null == actEvalObjDyn[0]){
                return 0l;
            }
            // Only the first row is read, since the query is given exactly one id.
            activityId = (Long)actEvalObjDyn[0].getLong("activity.id");

        }else{
            //走子流程
            if(null == flowrunodeId)
                return 0l;
            HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrunode");
            DynamicObject flowNodeDyn = helper.queryOne(flowrunodeId);
            if(null == flowNodeDyn)
                return 0l;


            activityId =flowNodeDyn.getLong("activity");
        }
        // activityId can still be 0 here if the row had no activity; a null activity leaves the
        // setting at 0.
        DynamicObject activityDy = APP_SERVICE.queryActivityById(activityId);
        //根据活动找配置的流程权限设置
        Long processpermsetting =0l;
        if(null != activityDy){
            // An activity without a permission setting gives null here, which becomes 0 rather
            // than an exception.
            Object permObj = activityDy.get("dynamicpermission.id");
            processpermsetting = permObj==null?0l:((Long)permObj).longValue();

        }
        return processpermsetting;

    }

    /**
     * 将权限配置区域转化成map
     * @param contentAreaEntryEvaDtos
     * @return Map<Long, ContentAreaEntryEvaDto>
     */
    public static Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos){
        // Keyed by area page instance id; when two entries share an id the later one in the list
        // wins. A null list gives an empty map, never null, and null entries are skipped.
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if(contentAreaEntryEvaDtos != null){
            for(ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos){
                if(areaEntryEvaDto == null){
                    continue;
                }
                Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
                returnMap.put(areaPageInsId, areaEntryEvaDto);
            }
        }
        return returnMap;
    }

    /**
     * 将权限配置转换成Map结构
     * @param fieldEntryEvaDtos
     * @return Map<Long, ContentFieldEntryEvaDto>
     */
    public static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos){
        // Keyed by area field id with the same rules: later duplicates overwrite earlier ones,
        // nulls are skipped, and the result is never null.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if(fieldEntryEvaDtos != null){
            for(ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos){
                if(fieldEntryEvaDto == null){
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * 获取子流程中权限数据
     * @param conf 内容区域定义
     * @param actEvalObjId 考核被考核对象
     * @param flowrunodeId 流程运行节点id
     * @return Map<String,Boolean> 字段显隐权限，区域未配置权限时返回null
     */
    public static Map<String,Boolean> getSonPermMapByRunnode(DynamicObject conf,Long actEvalObjId,Long flowrunodeId){
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // If the running node is not found, flowNodeDefId stays 0 and is passed on as it is.
        DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(flowrunodeId);
        long flowNodeDefId =0l;
        if(null != ruNodeDy){
            flowNodeDefId =ruNodeDy.getLong("flownodedef.id");
        }
        //1、获取需要显示的权数据
        List<ContentAreaEntryEvaDto> processPermSetting = getProcessPermSetting(flowNodeDefId,actEvalObjId,flowrunodeId);

        //2、转换成map
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = convert2MapByAreaConf(processPermSetting);
        //3、获取权限界面是否存该区域
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(conf.getLong("id"));
        Map<String,Boolean> soeShowPerm = new HashMap<>(16);
        // null means the setting does not cover this area at all, while an empty map means the
        // area is covered but has no evalscore row, so callers must keep the two apart.
        if(areaEntryEvaDto == null){
            // 权限没配区域，就返回null
            return null;
        }
        //4、区域存在就获取字段权限配置
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(areaEntryEvaDto.getContentfieldentry());

        //5、对于考核结果字段，若在权限设置中不存在，设置为显示，若存在，直接取其值
        //获取设置的字段
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // Only rows whose field number equals evalscore, ignoring case, get an entry, stored under
        // the number as read. Example: rows evalscore (field 5) and comment (field 6), with field
        // 5 configured as display false, give {evalscore=false}; with no entry for field 5 in
        // filePermMap they give {evalscore=true}.
        for(DynamicObject fieldInfo : entryEntity){
            if(fieldInfo == null){
                continue;
            }
            String fieldKey = fieldInfo.getString("areafield.number");
            if(HRStringUtils.equalsIgnoreCase(fieldKey, "evalscore")){
                long areaFieldId = fieldInfo.getLong("areafield.id");
                ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
                if(permFileDto == null){
                    soeShowPerm.put(fieldKey, true);
                    continue;
                }
                // A configured field with a null display flag is hidden, the opposite of an
                // unconfigured field, which is shown.
                Boolean displayItem = permFileDto.getFieldDisplayItem()==null ? false : permFileDto.getFieldDisplayItem();
                soeShowPerm.put(fieldKey, displayItem);
            }
        }

        return soeShowPerm;

    }
}
