/*
 * Static entry points for indicator import: generating a template, checking an uploaded template
 * and submitting an import task. Template generation and checking catch their own errors and
 * return a Result with success false, code "999" and the exception message. genAreaCusName and
 * submitNewTask pass straight through, so their exceptions reach the caller. A successful Result
 * carries the template URL, the check map or the task id in data.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.TemplateUtils;

/**
 * 此类用作对外提供接口
 */
public class IndicatorImportService {
    private static Log log = LogFactory.getLog(IndicatorImportService.class);

    /**
     * 生成导入模板，失败时错误信息在result返回
     *  
     * @param param
     * @return Result
     */
    public static Result genTemplate(List<Map<String, Object>> param) {
        // Success is set first and switched off only in the catch block, so any exception from
        // genTemplate yields code "999" with a null data field.
        Result result = new Result();
        result.setSuccess(true);
        String url = null;
        try {
            url = ExcelTemplateGenerate.genTemplate(param);
            result.setData(url);
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            // 模板生成失败错误码999
            result.setCode("999");
            result.setMsg(e.getMessage());
        }

        return result;
    }

    public static void genAreaCusName(Map<String, Object> param) {
        // No try/catch here, unlike genTemplate, so failures in ExcelTemplateGenerate propagate to
        // the caller.
        ExcelTemplateGenerate.genAreaCusName(param);
    }

    /**
     * 校验excel模板正确性
     * @param serverPath
     * @param param
     * @return Result，校验失败时success为false
     */
    @SuppressWarnings("unchecked")
    public static Result templateValidate(String serverPath, List<Map<String, Object>> param) {
        Result result = new Result();
        result.setSuccess(true);

        String localPath;
        try {
            // The server file is downloaded to a local path first because checkTemplate reads the
            // local copy.
            localPath = ImportFileUtil.downloadFile(serverPath);
            Map<String, Object> ret = TemplateUtils.checkTemplate(localPath, param);

            // Data is set before the msg check, so a failed check still returns the full result
            // map alongside code "999".
            result.setData(ret);

            String msg = (String)ret.get("msg");
            if (StringUtils.isNotEmpty(msg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(msg);
            }
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");//excel template checked faild.
            result.setMsg(e.getMessage());
        }

        return result;
    }

    /**
     * 导入确认，提交新的导入任务
     * @param params
     * @return Result，data为任务id
     */
    public static Result submitNewTask(Map<String, Object> params) {
        // Returns the dispatcher's Result directly. The task id is in data, and any exception from
        // task creation or submission reaches the caller unwrapped by this class.
        return IndImportTaskDispatcher.getInstance().receivedNewTask(params);
    }

}
