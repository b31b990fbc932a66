/*
 * Writes externally supplied result values onto one activity evaluation object identified by the
 * id in the request. The request map is checked for an id, then for one score key and one level
 * key from fixed sets; each must come with fsopscoresystem or floplevel. The object is then
 * loaded, every non-null entry whose key is one of its properties is copied onto it, the chosen
 * score and level go into fsop and flop, and the object is saved. The returned map always carries
 * msg, data, success and errorCode, and data stays an empty list.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;

public class EvalObjDomainService {

    private static final Log LOG = LogFactory.getLog(EvalObjDomainService.class);

    private static final String MSG = "msg";

    private static final String DATA = "data";

    private static final String SUCCESS = "success";

    private static final String ERROR_CODE = "errorCode";

    /**
     * Accepted score keys; whichever one the request carries is copied into fsop. This is an
     * instance field filled by an initializer block, so each service instance builds its own set.
     */
    private final Set<String> SCORES = ConcurrentHashMap.newKeySet();

    /**
     * Accepted level keys; whichever one the request carries is copied into flop.
     */
    private final Set<String> LEVELS;

    {
        SCORES.add("sop");
        SCORES.add("mpsop");
        SCORES.add("cfsop");
        SCORES.add("csop");
    }

    {
        LEVELS = ConcurrentHashMap.newKeySet();
        LEVELS.add("lop");
        LEVELS.add("mplop");
        LEVELS.add("cflop");
        LEVELS.add("clop");
    }

    /**
     * 评估对象结果写入
     *
     * @param param 参数
     * @return 写入结果
     */
    public Map<String, Object> writeEvalResult(Map<String, Object> param) {

        LOG.info("===========================param:{}============================", param);

        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);

        // The result starts as a generic validation failure, so the early returns for an empty map
        // or a missing id need no further setup.
        resultMap.put(MSG, "validate request param failed。");
        resultMap.put(DATA, data);
        resultMap.put(SUCCESS, false);
        resultMap.put(ERROR_CODE, "failed");

        if (CollectionUtils.isEmpty(param)) {
            return resultMap;
        }

        // id不能为空
        if (param.get("id") == null) {
            return resultMap;
        }

        // 成绩字段与fsopscoresystem、等级字段与floplevel 必须都存在

        Set<String> stringSet = param.keySet();

        boolean isUpdateScore = false;
        String scoreKey = "";
        // Only the first matching key in the map's iteration order is used. If a request carries
        // two score keys, such as sop and csop, the other may still be copied by the property loop
        // but never goes into fsop.
        for (String key : stringSet) {
            if (SCORES.contains(key)) {
                isUpdateScore = true;
                scoreKey = key;
                break;
            }
        }

        boolean isUpdateLevel = false;
        String levelKey = "";
        for (String key : stringSet) {
            if (LEVELS.contains(key)) {
                isUpdateLevel = true;
                levelKey = key;
                break;
            }
        }

        // A score key with a null value fails here, as does a missing fsopscoresystem. For
        // example, {id:5, mpsop:88} is rejected with "mpsop and fsopscoresystem is must input."
        if (isUpdateScore) {
            Object scoreObj = param.get(scoreKey);
            Object fSopScoreSystem = param.get("fsopscoresystem");
            if (scoreObj == null || fSopScoreSystem == null) {
                resultMap.put(MSG, MessageFormat.format("{0} and fsopscoresystem is must input.", scoreKey));
                resultMap.put(DATA, data);
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return resultMap;
            }
        }

        if (isUpdateLevel) {
            Object levelObj = param.get(levelKey);
            Object fLopLevel = param.get("floplevel");
            if (levelObj == null || fLopLevel == null) {
                resultMap.put(MSG, MessageFormat.format("{0} and floplevel is must input.", levelKey));
                resultMap.put(DATA, data);
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return resultMap;
            }
        }

        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // The raw id object from the request is passed unchanged; an empty result gives the
        // not-exist failure.
        DynamicObject dynamicObject = activityEvaluationObjectEntityService.loadSingle(param.get("id"));
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            resultMap.put(MSG, MessageFormat.format("id:{0} is not exist evalobj.", param.get("id")));
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
            return resultMap;
        }

        // 赋值其他信息
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        // Keys that are not properties of the object are ignored, and null values never overwrite
        // stored data. The score or level key itself is also copied when it is a property.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if (properties.containsKey(entry.getKey()) && entry.getValue() != null) {
                dynamicObject.set(entry.getKey(), entry.getValue());
            }
        }

        // 赋值成绩、等级
        if (isUpdateScore) {
            // Runs after the copy loop, so fsop and flop hold the chosen score and level even if
            // the request also sent fsop or flop directly.
            dynamicObject.set("fsop", param.get(scoreKey));
        }

        if (isUpdateLevel) {
            dynamicObject.set("flop", param.get(levelKey));
        }

        // The success fields are filled before saving. If saveOne throws, the catch logs the error
        // and overwrites all four fields with the save failure.
        try {
            resultMap.put(MSG, "success");
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, true);
            resultMap.put(ERROR_CODE, "success");
            // 进行保存数据
            activityEvaluationObjectEntityService.saveOne(dynamicObject);
        } catch (Exception exception) {
            LOG.error(exception);
            resultMap.put(MSG, "save data failed。");
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
        }

        LOG.info("===========================resultMap:{}============================", resultMap);
        return resultMap;
    }
}
