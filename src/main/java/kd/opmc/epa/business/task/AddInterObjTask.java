/*
 * Runs as a scheduled task that adds a batch of evaluation objects to an interview activity.
 * execute reads the ids and the activity from the task parameters and sets aside ids whose
 * assessstaus is 40. It then hands the rest to saveInterObj, which skips ids already linked to
 * that activity and builds one epa_interobj per remaining id, each with three freshly saved area
 * rows. One taskInfoMap is shared by every step for progress counters, and getResultMap adds the
 * outcome to it before execute returns it through feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;

public class AddInterObjTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AddInterObjTask.class);

    /**
     * Parallel to IDS: entry j of both arrays forms area row j in genAreaIns, so the two must keep
     * the same length and order.
     */
    private final String[] NAMES = {"epa_actins", "epa_interins", "epa_signatureins"};

    /**
     * Area ids paired by position with NAMES; genAreaIns reads exactly three entries, so both
     * arrays need at least three.
     */
    private final Long[] IDS = {12L, 13L, 14L};

    /**
     * Returns the flowid of the first flow entry that is marked default and whose passnode equals
     * INTERVIEW_PERFORMANCE. If no entry matches, the initial 0L is returned and stored as
     * interflow.
     */
    private Object getDefaultFlow(Long activityId) {
        Object flowId = 0L;
        InterviewActivityConfApplication interviewActivityConfService = new InterviewActivityConfApplication();
        DynamicObject perfWorkFlow = interviewActivityConfService.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        for(DynamicObject dynamicObject : flowEntry){
            if(dynamicObject.getBoolean("isdefaultflow") && PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dynamicObject.get("passnode"))){
                flowId = dynamicObject.get("flowid");
                break;
            }
        }

        return flowId;
    }

    @Override
    public void feedbackProgress(int progressValue, String progressInfo, Map<String, Object> taskData) {
        super.feedbackProgress(progressValue, progressInfo, taskData);
    }

    /**
     * Every id in ids is either reported as a failure or turned into an unsaved epa_interobj. The
     * new objects are saved together at the end and then passed on to PreProcessInstance. Progress
     * is a percentage of this call's own ids: with 4 ids, i = 0 gives 1 / 0.04 = 25.
     */
    private void saveInterObj(Long[] ids, Long activityId, List<Long> fevalobjid, List<Map<String, Object>> exportDataList, HashMap<String, Object> taskInfoMap, int checkedCount, List<String> failMessage) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_interobj");
        HRBaseServiceHelper evalObjServiceHelper = new HRBaseServiceHelper("epa_actevalobj");
        // The full records are loaded here because the new interview objects copy employee,
        // perffile, org and perforg from them.
        DynamicObject[] evalObjArr = evalObjServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
        ArrayList<DynamicObject> interObjs = new ArrayList<>(10);
        // The default flow is resolved once for the whole batch, since every new object belongs to
        // the same activity.
        Object flowId = getDefaultFlow(activityId);
        for (int i = 0; i < evalObjArr.length; i++) {
            DynamicObject evalObj = evalObjArr[i];
            // fevalobjid holds the evaluation object ids that already have an epa_interobj in this
            // activity, as found by execute's query.
            if (fevalobjid.contains(evalObj.get("id"))) {
                // already part of this interview activity
                String failReson = ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5df2\u53c2\u4e0e\u5f53\u524d\u9762\u8c08\u6d3b\u52a8\uff0c\u4e0d\u652f\u6301\u91cd\u590d\u6dfb\u52a0\u3002", "AddInterObjTask_14", "opmc-epa-business", evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"));
                failMessage.add(failReson);
                String reason = ResManager.loadKDString("\u5df2\u53c2\u4e0e\u5f53\u524d\u9762\u8c08\u6d3b\u52a8\uff0c\u4e0d\u652f\u6301\u91cd\u590d\u6dfb\u52a0\u3002", "AddInterObjTask_1", "opmc-epa-business");
                genData2Excel(exportDataList, evalObj, reason);
                taskInfoMap.put("valDealNum", checkedCount);
                double process = (i + 1) / (ids.length * 0.01);
                taskInfoMap.put("startDealNum", i + 1);
                taskInfoMap.put("valDealNum", ++checkedCount);
                String desc = ResManager.loadKDString("\u9762\u8c08\u5bf9\u8c61\u6dfb\u52a0\u4e2d...", "AddInterObjTask_2", "opmc-epa-business");
                this.feedbackProgress((int)process, desc, taskInfoMap);
            }else{
                // Only in-memory here. Nothing is written until the batch save below, apart from
                // the area instances that genAreaIns saves on its own.
                DynamicObject interObj = serviceHelper.generateEmptyDynamicObject();
                interObj.set("evalobj", evalObj.getPkValue());
                interObj.set("employee", evalObj.get("employee"));
                interObj.set("perffile", evalObj.get("perffile"));
                interObj.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
                interObj.set("employee", evalObj.get("employee"));
                interObj.set("perforg", evalObj.get("perforg"));
                interObj.set("interact", activityId);
                interObj.set("interflow", flowId);
                interObj.set("interstatus", "10");
                DynamicObjectCollection areaentity = interObj.getDynamicObjectCollection("areaentity");
                genAreaIns(areaentity);
                interObjs.add(interObj);
                double process = (i + 1) / (ids.length * 0.01);
                taskInfoMap.put("startDealNum", i + 1);
                checkedCount++;
                taskInfoMap.put("valDealNum", checkedCount);
                String desc = ResManager.loadKDString("\u9762\u8c08\u5bf9\u8c61\u6dfb\u52a0\u4e2d...", "AddInterObjTask_2", "opmc-epa-business");
                this.feedbackProgress((int)process, desc, taskInfoMap);
            }

        }
        // Returns before saving when every id was a duplicate, so neither save nor
        // PreProcessInstance is called with an empty array.
        if(interObjs.size() == 0) return;
        DynamicObject[] saveInterObjs = interObjs.toArray(new DynamicObject[0]);
        serviceHelper.save(saveInterObjs);
        InterviewObjDomainService interviewObjService = new InterviewObjDomainService();
        interviewObjService.PreProcessInstance(saveInterObjs);
    }

    /**
     * Appends three rows, one per area. Each row points to a newly created and already saved blank
     * instance of the matching NAMES entity.
     */
    private void genAreaIns(DynamicObjectCollection areaentity) {
        for (int j = 0; j < 3; j++) {
            DynamicObject dynamicObject = areaentity.addNew();
            dynamicObject.set("area", IDS[j]);
            dynamicObject.set("areains",this.genDynamicObjectWithPkid(NAMES[j],"t_" +  NAMES[j]).getPkValue());
        }
    }

    /**
     * Takes one id from the table's id sequence and stores it as the primary key, then saves the
     * empty instance at once. The caller can therefore reference its pk before the owning
     * interview object is saved.
     */
    private DynamicObject genDynamicObjectWithPkid(String entityName, String tableName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        long[] pkid = DBServiceHelper.genLongIds(tableName, 1);
        DynamicObject instance = serviceHelper.generateEmptyDynamicObject();
        instance.set("id", pkid[0]);
        serviceHelper.save(new DynamicObject[]{instance});
        return instance;
    }

    /**
     * Expects params to hold "evalobjlist" as a List of Long ids and "activity" as a Long. Both
     * casts are unchecked and the list is read without a null check.
     */
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjectIds = (List<Long>) params.get("evalobjlist");
        Long[] ids = evalObjectIds.toArray(new Long[0]);
        Long activity = (Long)params.get("activity");
        HashMap<String, Object> taskInfoMap = new HashMap<>(16);
        // The val* and start* counters both start from the full request size, so progress in each
        // phase is measured against all requested ids.
        taskInfoMap.put("valTotalNum", ids.length);
        taskInfoMap.put("valDealNum", 0);
        taskInfoMap.put("startTotalNum", ids.length);
        taskInfoMap.put("startDealNum", 0);
        int checkedCount = 0;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        QFilter filter = new QFilter("id", "in", ids);
        QFilter statusFilter = new QFilter("assessstaus", "=", "40");
        // Returns only the requested ids whose assessstaus is 40. Each one becomes a failure line
        // and an error-report row in the loop below.
        DynamicObject[] evalObj = serviceHelper.query("id,employee.name,perffile.number,employee.empnumber,activity.name,", new QFilter[]{filter, statusFilter});
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        List<String> failMessage = new ArrayList<>(16);
        for (DynamicObject dynamicObject : evalObj) {
            String desc = ResManager.loadKDString("\u542f\u52a8\u6307\u6807\u5236\u5b9a\u6821\u9a8c\u4e2d\u3002", "AddInterObjTask_3", "opmc-epa-business");
            taskInfoMap.put("valDealNum", ++checkedCount);
            // checkedCount has already been increased here. With 5 ids, the first record gives 1 /
            // 0.05 = 20 percent.
            double process = checkedCount / (ids.length * 0.01);
            this.feedbackProgress((int)process, desc, taskInfoMap);
            // evaluation objects that have quit the linked assessment activity
            Object activityName = dynamicObject.get("activity.name");
            String failReson = ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5df2\u9000\u51fa\u5173\u8054\u8003\u6838\u6d3b\u52a8 \u201c{2}\u201d\uff0c\u65e0\u6cd5\u6dfb\u52a0\u81f3\u9762\u8c08\u6d3b\u52a8\u3002", "AddInterObjTask_15", "opmc-epa-business", dynamicObject.getString("employee.name"), dynamicObject.getString("employee.empnumber"), activityName);
            failMessage.add(failReson);
            String reason = ResManager.loadKDString("\u5df2\u9000\u51fa\u5173\u8054\u8003\u6838\u6d3b\u52a8\uff0c\u65e0\u6cd5\u53c2\u4e0e\u7ee9\u6548\u9762\u8c08\u3002", "AddInterObjTask_5", "opmc-epa-business");
            genData2Excel(exportDataList, dynamicObject, reason);
        }
        List<Long> quiteEvalObj = Arrays.stream(evalObj).map(obj -> (Long) obj.get("id")).collect(Collectors.toList());
        // Keeps the requested order and drops only the ids returned by the status query.
        List<Long> passEval = Arrays.stream(ids).filter(id -> !quiteEvalObj.contains(id)).collect(Collectors.toList());

        HRBaseServiceHelper interObjServiceHelper = new HRBaseServiceHelper("epa_interobj");
        QFilter evalfilter = new QFilter("evalobj", "in", passEval.toArray(new Long[0]));
        QFilter activityfilter = new QFilter("interact", "=", activity);
        // Searches for existing interview objects in this activity among the remaining ids, so
        // saveInterObj can skip them as duplicates.
        DynamicObject[] evalObjIdsExist = interObjServiceHelper.query("evalobj", new QFilter[] {evalfilter,activityfilter});
        List<Long> existedInterObjs = Arrays.stream(evalObjIdsExist).map(evalObjEx -> (Long) evalObjEx.get("evalobj.id")).collect(Collectors.toList());
        this.saveInterObj(passEval.toArray(new Long[0]), activity, existedInterObjs, exportDataList, taskInfoMap, checkedCount, failMessage);
        this.feedbackCustomdata(getResultMap(taskInfoMap, evalObjectIds, exportDataList, failMessage, passEval, existedInterObjs));
    }

    /**
     * The outcome code is "0" when everything was added, "2" when nothing was added and "1"
     * otherwise. Example: 10 requested, 2 rejected by status and 3 already present gives passEval
     * 8, success 8 − 3 = 5 and fail 5, so the code is "1".
     */
    private HashMap<String, Object> getResultMap(HashMap<String, Object> taskInfoMap, List<Long> evalObjectIds, List<Map<String, Object>> exportDataList, List<String> failMessage, List<Long> passEval, List<Long> existedInterObjs) {
        int toltal = evalObjectIds.size();
        int successCount = passEval.size() - existedInterObjs.size();
        int failCount = toltal - successCount;
        if (toltal == successCount) {
            taskInfoMap.put("issuccess", "0");// all succeeded
        } else {
            if (toltal == failCount) {
                taskInfoMap.put("issuccess", "2");// all failed
                // Only the all-failed path builds an Excel report from exportDataList and stores
                // its link as downloadurl. The file name ends in a yyyyMMddHHmmss timestamp.
                String exportUrl = null;
                try {
                    String excelName = ResManager.loadKDString("\u6dfb\u52a0\u9762\u8c08\u5bf9\u8c61\u6821\u9a8c_\u9519\u8bef\u62a5\u544a_{0}", "AddInterObjTask_13", "opmc-epa-business", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
                    List<HRExportHeadObject> headDataList = getExportHead();
                    exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
                    taskInfoMap.put("downloadurl", exportUrl);
                } catch (IOException e) {
                    log.error("StartFormulateTask exportUrl failure: ", e);
                    // An IOException from the export is logged and rethrown as a KDBizException,
                    // so the task fails without sending feedbackCustomdata.
                    throw new KDBizException(e, BosErrorCode.systemError);
                }

            }else{
                taskInfoMap.put("issuccess", "1");// partly succeeded

                // The partial path returns no file. Instead it sends a count summary as title and
                // every failure message, joined by newlines, as errinfo.
                String title = MessageFormat.format(ResManager.loadKDString("\u603b\u6570\uff1a{0}\uff0c\u6dfb\u52a0\u6210\u529f\uff1a{1}\uff0c\u6dfb\u52a0\u5931\u8d25\uff1a{2}\u3002", "AddInterObjTask_7", "opmc-epa-business"), toltal, successCount, failCount);
                Tuple.create(title, String.join("\n", failMessage));
                taskInfoMap.put("title", title);
                taskInfoMap.put("errinfo", String.join("\n", failMessage));
            }
        }
        return taskInfoMap;
    }

    /**
     * Adds one report row for a rejected evaluation object. Its map keys must match the column
     * keys in getExportHead, or that column stays empty in the export.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        Map<String, Object> exportData = new HashMap<>(16);
        exportData.put("perffilenumber", evalObj.get("perffile.number"));
        exportData.put("name", evalObj.get("employee.name"));
        exportData.put("number", evalObj.get("employee.empnumber"));
        exportData.put("activity", evalObj.get("activity.name"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }

    /**
     * Sets the column order of the error report. Each key here must match a key written by
     * genData2Excel.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("\u7ee9\u6548\u6863\u6848\u7f16\u7801", "AddInterObjTask_8", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("\u59d3\u540d", "AddInterObjTask_9", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("\u5de5\u53f7", "AddInterObjTask_10", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("activity", ResManager.loadKDString("\u5173\u8054\u8003\u6838\u6d3b\u52a8", "AddInterObjTask_11", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("\u5931\u8d25\u539f\u56e0", "AddInterObjTask_12", "opmc-epa-formplugin")));
        return headDataList;
    }
}
