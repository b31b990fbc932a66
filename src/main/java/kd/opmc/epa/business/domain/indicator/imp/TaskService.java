/*
 * Registers a new indicator import with the HR import/export task service before it is queued.
 * The task row carries what the task pages show: the uploaded file, the page and app that started
 * the import, the row count and the user's start time. Its id becomes the import's taskPkId, the
 * key of the task's state in the app cache.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;

public class TaskService {

    private TaskService() {
    }

    public static long createTask(Map<String, Object> params) {
        Map<String, Object> taskInfo = new HashMap<>(16);
        taskInfo.put("filename", params.get("fileName"));
        taskInfo.put("fileurl", params.get("fileUrl"));
        taskInfo.put("filesize", params.get("fileSize"));
        taskInfo.put("formid", params.get("formId"));
        taskInfo.put("appid", params.get("appId"));
        taskInfo.put("pageid", params.get("pageId"));
        taskInfo.put("totalrow", params.get("totalRow"));
        taskInfo.put("starttime", params.get("userStartTime"));
        taskInfo.put("creator", RequestContext.get().getCurrUserId());
        return HRImExptTaskServiceHelper.createTask(ImportCacheKeyType.IMPORT, taskInfo);
    }
}
