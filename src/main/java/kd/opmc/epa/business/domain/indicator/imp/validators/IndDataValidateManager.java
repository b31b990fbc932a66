/*
 * Runs the data-validation stage of the indicator import. It pulls parsed bills from the parser
 * queue in batches of up to 1000 and runs seven indicator validators on each batch in this
 * worker's own thread. It then hands the batch to a pool task, which runs the ValidatorEnum
 * handlers in order and moves bills without row errors to the output queue. beforeValidate must
 * run once before any batch, because it fills dataValidateParams (required fields, control lists,
 * data-rule scripts) that the inner handlers receive. Bill counts in ImportContext are advanced at
 * every point where bills are dropped, so the finished, validated and successful totals stay
 * consistent.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.ValidateDataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorEnum;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.DataValidateParams;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelStyleUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 指标数据校验管理器
 * 这里处理所有关于数据的校验，如合法性、唯一性、语义等
 *
 */
public class IndDataValidateManager extends IndImportWorker {

    private static final Log LOGGER = LogFactory.getLog(IndDataValidateManager.class);

    /**
     * 数据校验开始时间
     */
    private Date validateStartTime;

    /**
     * 数据流控制中心
     */
    private ValidateDataFlowSuggester suggester;

    /**
     * 线程池最大创建线程数
     */
    private int workerMaxThread;

    /**
     * 数据校验所需共享数据参数
     */
    private DataValidateParams dataValidateParams;

    /**
     * @param importStart     导入开始
     * @param outQueue        输出队列
     * @param workerMaxThread 工作线程数
     */
    public IndDataValidateManager(final IndImportStart importStart, final ImportQueue<ImportBillData> outQueue, final int workerMaxThread) {
        // Reads from the parser queue held by importStart and writes to outQueue. The validators
        // and suggester below are built once and reused for every batch, so any state they keep
        // lasts across batches.
        super(IndDataValidateManager.class.getSimpleName(), importStart, importStart.getPaserQueue(), outQueue, workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        repeatDataValidator = new RepeatDataValidator(importStart);
        indicatorEvalTypeValidator = new IndicatorEvalTypeValidator();
        indicatorScoreValidator = new IndicatorScoreValidator(importStart);
        indicatorNameValidator = new IndicatorNameValidator(importStart);
        indicatorAdjustTypeValidator = new IndicatorAdjustTypeValidator(importStart);
        indicatorTypeValidator = new IndicatorTypeValidator(importStart);
        indicatorIntervalScoreValidator = new IndicatorIntervalScoreValidator(importStart);
        // The suggester gets the same thread cap and output queue, and canSubmitTask asks it how
        // many pool tasks may run at once.
        suggester = new ValidateDataFlowSuggester(importStart, this.workerMaxThread, outQueue);

    }

    /**
     * Null until the first batch holding at least one bill reaches call; later batches never reset
     * it.
     */
    public Date getValidateStartTime() {
        return validateStartTime;
    }

    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    /**
     * 重复数据校验
     *
     */
    private RepeatDataValidator repeatDataValidator;

    //评价项目
    private IndicatorScoreValidator indicatorScoreValidator;
    //评价方式
    private IndicatorEvalTypeValidator indicatorEvalTypeValidator;
    //名称是否重复
    private IndicatorNameValidator indicatorNameValidator;
    //调整类型
    private IndicatorAdjustTypeValidator indicatorAdjustTypeValidator;
    //指标类型
    private IndicatorTypeValidator indicatorTypeValidator;
    //指标区间分值
    private IndicatorIntervalScoreValidator indicatorIntervalScoreValidator;

    /**
     * Main loop of this worker: prepares shared data once, then repeatedly waits for a free task
     * slot, pulls a batch, validates it and submits it, until the import is stopped or endFlag is
     * set.
     */
    @Override
    public Object call() throws Exception {

        // Run time is recorded at the end even when the outer try fails, because the statistics
        // call sits outside it.
        long start = System.currentTimeMillis();
        final ImportContext importContext = importStart.getImportContext();
        // 在子线程里面同步当前线程的 requestTraceId
        MethodUtil.syncRequestTraceId(importContext.getRc());

        LOGGER.info("DataValidateManager_started.");

        try {

            // 缓存导入模板
            importContext.setFormIdEntityFormViewMap(this.initEntityAllFormView());

            // 释放一个信号量
            final IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher) importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
            // The release comes after setFormIdEntityFormViewMap, so anything waiting on this
            // semaphore is let through only once the form-view map is in the context.
            saveOpDispatcher.getEntityBlankDynamicObjectSemaphore().release();

            //批量数据校验前准备数据
            LOGGER.info("DataValidateManager_beforeValidate");
            // Must finish before the loop, since dataValidateParams is read by every submitted
            // task through handleBatchData and validatePutToOutQueue.
            this.beforeValidate();

            // 未停止且解析线程没有结束
            while (!importStart.getStoppedFlag() && !endFlag) {
                try {

                    // 可以提交数据任务吗？
                    if (!this.canSubmitTask()) {
                        // canSubmitTask has already slept 500 ms when it returns false, so this
                        // retry does not spin without pause.
                        continue;
                    }

                    //队列批量拉取N条数据
                    final List<ImportBillData> batchData = super.getBatchData(1000);
                    // Counts below are summed per item through statisticsBillCount rather than
                    // taken from the list size, since one entry can hold more than one bill.
                    LOGGER.info("processInNormalModel_batchDataCount=" + batchData.size());

                    final AtomicInteger countInit = new AtomicInteger();
                    batchData.forEach(item -> countInit.getAndAdd(ImportUtil.statisticsBillCount(item)));

                    // Set only once, by the first batch that actually carries bills; empty polls
                    // before that leave it null.
                    if (this.validateStartTime == null && countInit.get() > 0) {
                        this.validateStartTime = new Date();
                    }

                    // 做相应的业务校验
                    this.dataValidate(batchData, importContext, countInit);

                    // 丢任务进线程池
                    submitTask(batchData, importContext, countInit);

                } catch (Throwable e) {
                    // A failing batch is logged and the main thread interrupted, but the loop does
                    // not break and keeps polling until the stopped flag or endFlag changes.
                    LOGGER.error(e);

                    // 写入错误日志
                    this.importStart.writeErrorLog(e);

                    // 中断主线程
                    interruptMainThread();
                }
            }

            // Reached only when the loop ends normally; an exception from form-view caching, the
            // semaphore or beforeValidate skips end and goes to the outer handler.
            super.end(workerMaxThread);
        } catch (Throwable exception) {
            LOGGER.error("DataValidateManager-call() error:", exception);

            //写入错误日志
            this.importStart.writeErrorLog(exception);

            //中断主线程
            super.interruptMainThread();
        }

        this.importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);

        return null;
    }

    /**
     * Builds one form view per entity named in the area config. Two areas with the same entityName
     * share a key, so the later view replaces the earlier one. This map is keyed by entity name,
     * while the required-field map built in beforeValidate is keyed by area-config key.
     */
    private Map<String/* entityTypeId */, IFormView> initEntityAllFormView() {
        final long start = System.currentTimeMillis();
        final Map<String, Map<String, Object>> areaConfigMap = this.getImportStart().getImportContext().getAreaConfigMap();
        final Map<String, IFormView> formIdEntityFormViewMap = Maps.newHashMapWithExpectedSize(areaConfigMap.size());

        areaConfigMap.forEach((key, values) -> {
            final String entityName = (String) values.get("entityName");
            final IFormView mainEntityFormView = CommonUtil.createEntityFormView(entityName);
            formIdEntityFormViewMap.put(entityName, mainEntityFormView);
        });
        this.importStart.getMonitor().addExpenseStatistics("initEntityAllFormView", System.currentTimeMillis() - start, true);
        return formIdEntityFormViewMap;
    }

    /**
     * 数据校验前准备数据
     */
    private void beforeValidate() {
        final ImportContext importContext = this.importStart.getImportContext();
        // Fixed here, so the second rule script in putDataRuleScript is always loaded for imports
        // run through this method.
        final String importType = "updateandnew";
        boolean isDeleteTemplate = false;
        dataValidateParams = new DataValidateParams(isDeleteTemplate);
        dataValidateParams.setSerialModel(importContext.isSerialModel());
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        dataValidateParams.setImportStart(importStart);
        dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());

        final String areaPermStr = importContext.getAreaPerm();
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(areaPermStr)) {
            // An empty or missing permission string leaves the map empty, so every area then falls
            // back to its own must-input flags.
            areaEntryEvaDtoMap = JSON.parseObject(areaPermStr, new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {});
        }

        Map<String, List<IDataEntityProperty>> entityToFields = Maps.newHashMapWithExpectedSize(16);
        final Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
        final Map<Long, ContentAreaEntryEvaDto> finalAreaEntryEvaDtoMap = areaEntryEvaDtoMap;

        // 收集区域中配置的字段里的必填字段（优先取字段权限中的必填配置）
        final String scoreCalcWay = importContext.getScoreCalcWay();
        // For each configured area, collects the entity properties that must be filled; the list
        // is stored under the area-config key, not the entity name.
        areaConfigMap.forEach((key, values) -> {

            final List<IDataEntityProperty> fields = Lists.newArrayListWithCapacity(16);
            final String entityName = (String) values.get("entityName");
            final String confEntity = (String) values.get("confEntity");
            final Long areaRegId = (Long) values.get("areaRegId");
            final Long confId = (Long) values.get("confid");
            // Null when the permission JSON has no entry for this conf id, which leaves
            // fieldPermMap empty below.
            final ContentAreaEntryEvaDto contentAreaEntryEvaDto = finalAreaEntryEvaDtoMap.get(confId);

            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(confEntity);

            final MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            final DataEntityPropertyCollection properties = mainType.getProperties();

            // 获取区域下的所有配置字段
            final DynamicObject conf = serviceHelper.queryOne(confId);
            final DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

            // 访问权限 <areaFieldId,ContentFieldEntryEvaDto>
            Map<Long, ContentFieldEntryEvaDto> fieldPermMap = new HashMap<>(16);
            if (contentAreaEntryEvaDto != null) {
                final List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = contentAreaEntryEvaDto.getContentfieldentry();
                fieldPermMap = change2PermMap(fieldEntryEvaDtos);
            }

            // 遍历区域下的配置字段
            for (DynamicObject fieldInfo : entryEntity) {

                final DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
                final Long fieldId = areaField.getLong("id");
                // 从区域字段获取是否必填
                boolean isMustInput = areaField.getBoolean("ismustinput");

                // 如果有字段权限配置的情况下是优先取字段权限里面配置的必填状态
                if (!fieldPermMap.isEmpty()) {
                    // A field-permission entry for this field overrides the area flag. If the
                    // permission map is non-empty but has no entry for this field, the area flag
                    // stays. Example: the area says required and the permission entry says not
                    // required, so the field is not checked.
                    final ContentFieldEntryEvaDto fieldDto = fieldPermMap.get(fieldId);
                    if (fieldDto != null)
                        isMustInput = fieldDto.getFieldMustInputItem();
                }

                // 如果是当前的是平均加权的话则排除掉权重字段
                if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)
                        && FieldEnum.WEIGHT.getValue().equals(fieldId)) {
                    // Applied after the permission override, so under average weighting the weight
                    // field is never required, whatever the area or permission settings say.
                    isMustInput = false;
                }

                // 如果是必填
                if (isMustInput) {
                    // The area field number is matched against entity property names; only the
                    // first match is added, and a number with no matching property is skipped
                    // silently.
                    String fieldKey = fieldInfo.getString("areafield.number");
                    properties.stream()
                            .filter(x -> HRStringUtils.equals(x.getName(), fieldKey))
                            .findFirst()
                            .ifPresent(fields::add);
                }

            }

            // 如果是指标数据则需要将指标的区间分值字段处理成必填
            if (IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId)
                    || IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId)) {
                // 如果是选项选则区间分值为必填
                final String evalmode = conf.getString("evalmode");
                // Applies only to the general and add/sub indicator areas whose conf uses option
                // evaluation; other modes keep just the configured required fields.
                if (EvalModeEnum.OPTION.getValue().equals(evalmode)) {
                    // The merge function keeps the later property when two share a name, so toMap
                    // never throws on duplicates.
                    final Map<String, IDataEntityProperty> propertyMap = properties.stream().collect(
                            Collectors.toMap(x -> x.getName(), y -> y, (v1, v2) -> v2));
                    final IDataEntityProperty intervalScoreProp = propertyMap.get("intervalscore");
                    fields.add(intervalScoreProp);
                }
            }

            entityToFields.put(key, fields);
        });
        dataValidateParams.setEntity2MustFillInFields(entityToFields);

        // 获得所有国家地区号
        dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());

        // 封装所有表单的控件信息
        final Map<String/* entityTypeId */, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
        // For each cached form view, sorts its controls into telephone, email, date-range and
        // time-range collections plus marks. All are stored per entity name in dataValidateParams
        // for the inner handlers.
        formIdEntityFormViewMap.forEach((key, value) -> {
            final List<String> allTelephoneControls = new ArrayList<>();
            final List<String> allEmailControls = new ArrayList<>();
            final Map<String, String> allDateRangeControls = new HashMap<>();
            final Map<String, String> allTimeRangeControls = new HashMap<>();
            final Map<String, String> marks = new HashMap<>();
            // Field control metadata and the view's root items together feed
            // getControlsFromContains, which fills the five collections passed to it.
            final Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(key);
            List<Control> contains = ((FormRoot) (Object) formIdEntityFormViewMap.get(key).getRootControl()).getItems();
            ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls, fieldApMap, marks);
            dataValidateParams.setNeedFormatTelFields(key, allTelephoneControls);
            dataValidateParams.setNeedFormatEmailFields(key, allEmailControls);
            dataValidateParams.setDateRangeFields(key, allDateRangeControls);
            dataValidateParams.setTimeRangeFields(key, allTimeRangeControls);
            dataValidateParams.setMarksMap(key, marks);
        });
        // 根据导入权限范围获取数据权限范围
        final String permissionStatus = DataValidateServiceHelper.getPermissionStatus(importType);
        // Rules are keyed by form id (row) and permission item (column); only the main form gets
        // entries here, not the area entities.
        Table<String, String, BOSExpression> entityToDataRuleScript = HashBasedTable.create();
        final String mainFormId = importStart.getImportContext().getMainFormId();
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
        this.putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, mainFormId, entityType.getAppId());
        // 字段权限控制
        this.putFieldControlRules(mainFormId, entityType);
        // Set after both scripts and the field rules are gathered; the table itself is what is
        // stored.
        dataValidateParams.setEntity2DataRuleScript(entityToDataRuleScript);

        LOGGER.info("DataValidateManager.beforeValidate()_end");
    }

    /**
     * Loads the data-rule script for the given permission status. For updateandnew it also loads a
     * second script under the fixed permission item id. Both go in the same form-id row, so each
     * can be looked up by its own column key.
     */
    private void putDataRuleScript(String importType, String permissionStatus, Table<String, String, BOSExpression> entityToDataRuleScript, String entityFormId, String appId) {

        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_before,permissionStatus:{},entityFormId:{},appId:{}", permissionStatus, entityFormId, appId);
        BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(permissionStatus, entityFormId, appId);
        entityToDataRuleScript.put(entityFormId, permissionStatus, bosExpression);
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_new,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());

        // 如果属于新增和修改，增加修改权限
        if (importType.equalsIgnoreCase("updateandnew")) {
            bosExpression = DataValidateServiceHelper.getDataRuleScript("4715a0df000000ac", entityFormId, appId);
            entityToDataRuleScript.put(entityFormId, "4715a0df000000ac", bosExpression);
            LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_modify,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());
        }
    }

    /**
     * A null rule set from the helper leaves no entry for this form, which differs from an empty
     * set, because an empty set is still stored.
     */
    private void putFieldControlRules(String entityFormId, MainEntityType baseEntityType) {

        // 获取字段权限控制规则
        final Set<String> nonFieldPermSet = DataValidateServiceHelper.getFieldControlRules(baseEntityType.getAppId(), entityFormId);
        LOGGER.info("DataValidateManager_getFieldControlRules(),appId:{},entityFormId:{},nonFieldPermSet:{}", baseEntityType.getAppId(), entityFormId, nonFieldPermSet);
        if (nonFieldPermSet != null) {
            dataValidateParams.setNonFieldPermMap(entityFormId, nonFieldPermSet);
        }
    }

    /**
     * 根据可用子线程数判断当前任务是否可提交
     *
     * @return true：可以提交，false：不可提交
     */
    private boolean canSubmitTask() {
        // 实时检查子线程使用情况，并调整线程数
        this.suggester.runDataFlowSuggest();

        // Compares the suggested thread count with the tasks now running. With a suggestion of 4
        // and 4 running, it sleeps 500 ms and refuses; with 3 running, it allows one more. The
        // suggestion is refreshed on every call.
        if (this.suggester.getSuggestThreads() <= this.childThreadMonitor.get()) {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
                return false;
            } catch (InterruptedException e) {
                LOGGER.error(e);
                // An interrupt during the wait is rethrown as a KDException, which the loop in
                // call catches, logs and reports.
                throw new KDException(e, BosErrorCode.systemError);
            }
        }

        return true;
    }

    /**
     * 批量数据的业务校验
     *
     * @param batchData     单据数据集合
     * @param importContext 导入上下文参数
     * @param countInit     校验前的单据数
     */
    private void dataValidate(final List<ImportBillData> batchData,
                              final ImportContext importContext, AtomicInteger countInit) {
        // Runs in the manager's own thread, one batch at a time, in this fixed order. These
        // validators can shrink batchData, which is why the count taken afterwards is compared
        // with countInit.
        this.repeatDataValidator.validate(batchData, importContext.getImportLog());
        this.indicatorNameValidator.validate(batchData, importContext.getImportLog());
        this.indicatorScoreValidator.validate(batchData, importContext.getImportLog());
        this.indicatorEvalTypeValidator.validate(batchData, importContext.getImportLog());
        this.indicatorAdjustTypeValidator.validate(batchData, importContext.getImportLog());
        this.indicatorTypeValidator.validate(batchData, importContext.getImportLog());
        this.indicatorIntervalScoreValidator.validate(batchData, importContext.getImportLog());
        AtomicInteger afterRepeatDataValidatorcount = new AtomicInteger();
        batchData.forEach(item -> afterRepeatDataValidatorcount.getAndAdd(ImportUtil.statisticsBillCount(item)));
        // Bills dropped here are counted as finished: 1000 bills before and 985 after adds 15.
        // Bills that remain are counted later, by the submitted task or by validatePutToOutQueue.
        importContext.addFinishedBillCount(countInit.get() - afterRepeatDataValidatorcount.get());

    }


    /**
     * 根据要处理的导入数据集合，封装为任务提交至线程池进行数据处理
     *
     * @param batchData     单据数据集合
     * @param importContext 导入上下文参数
     * @param countInit     校验前的单据数
     */
    private void submitTask(final List<ImportBillData> batchData,
                            final ImportContext importContext, AtomicInteger countInit) {

        final String taskName = this.getClass().getSimpleName() + "_task";
        // The task runs on the pool. childThreadMonitor counts it only while its body runs, and
        // that count is what canSubmitTask reads.
        super.submitWithTimeOut(() -> {

            final long start = System.currentTimeMillis();
            // 禁用基础资料引用缓存
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            // 校验前的单据数
            AtomicInteger beforeDataValidatorCount = new AtomicInteger();
            try {

                // 计入启动成功的线程数
                childThreadMonitor.getAndIncrement();

                // 在子线程里面同步当前线程的 requestTraceId
                MethodUtil.syncRequestTraceId(this.importStart.getImportContext().getRc());
                // Counted inside the task after first-stage filtering, so on failure only the
                // bills still in the batch are added as finished.
                batchData.forEach(item -> beforeDataValidatorCount.getAndAdd(ImportUtil.statisticsBillCount(item)));
                //进一步校验、过滤校验错误的数据
                final List<ImportBillData> billDataList = this.handleBatchData(batchData);

                this.validatePutToOutQueue(billDataList);

            } catch (Throwable e) {

                LOGGER.error("DataValidateManager-processInNormalModel(),error:", e);

                //写入错误日志
                this.importStart.writeErrorLog(e);
                // Every row of the batch is marked with the exception and all remaining bills
                // count as finished, so none of them reach the output queue.
                ImportUtil.writeExceptionRowLog(batchData, importStart, e);
                importContext.addFinishedBillCount(beforeDataValidatorCount.get());
            } finally {
                // countInit is the count before dataValidate, so the validated total includes
                // bills dropped by the first-stage validators. It is added whether the task
                // succeeded or failed.
                importStart.getImportContext().addFinishedValidateBillCount(countInit.get());

                final long spense = System.currentTimeMillis() - start;
                importStart.getMonitor().addExpenseStatistics(taskName, spense, false);
                childThreadMonitor.getAndDecrement();
                // Released in finally so that a failing task still frees its slot.
                childThreadSemaphore.release();
            }

            return null;
        });
    }

    /**
     * 上面的验证器匹配到存在有错误信息的导入数据之后，
     * 进入具体的业务逻辑验证器中做进一步的验证处理，最终得到可用的导入单据数据。
     *
     * @param billDataList 单据数据集合
     * @return 校验后的单据数据集合
     */
    protected List<ImportBillData> handleBatchData(List<ImportBillData> billDataList) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // 按顺序执行验证器
        List<ValidatorEnum> toSort = Lists.newArrayList(ValidatorEnum.values());

        // Handlers run in ascending getOrder; List.sort is stable, so entries with equal order
        // keep their declaration order.
        toSort.sort(Comparator.comparing(ValidatorEnum::getOrder));

        for (ValidatorEnum validator : toSort) {
            // 反射得到验证器实例，未配置类名则不创建实例
            AbstractValidateHandler validateHandler = null;
            List<AbstractValidateHandler> list = new LinkedList<>();
            // A new handler is created by reflection for every entry and every batch, so handlers
            // keep no state between batches. An entry with a blank class name is skipped. A class
            // that cannot be loaded or cast throws out to the task's catch block.
            if (!StringUtils.isBlank(validator.getClassName())) {
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractValidateHandler) validatorClass.newInstance();
            }
            if (validateHandler != null) {
                list.add(validateHandler);
            }
            if (list.isEmpty()) {
                continue;
            }
            list.forEach(validatorTemp -> {
                // Returning here only skips this handler; the outer loop still walks the remaining
                // entries, and each one checks the flag again.
                if (this.importStart.getStoppedFlag()) {
                    return;
                }
                final long start = System.currentTimeMillis();
                // 类型来做判断
                if (validatorTemp instanceof InnerValidateHandler) {
                    final InnerValidateHandler handler = (InnerValidateHandler) validatorTemp;
                    handler.setCustomParams(this.dataValidateParams);
                    validatorTemp.validate(billDataList, this.importStart.getImportContext().getImportLog());
                }
                // 外部业务逻辑验证器，忽略标记为IGNORE的
                else if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
                    validatorTemp.validate(billDataList, this.importStart.getImportContext().getImportLog());
                }
                final long spense = System.currentTimeMillis() - start;
                String simpleName = validatorTemp.getClass().getSimpleName();
                LOGGER.info(simpleName + "_validator_end.cost=" + spense);
                this.importStart.getMonitor().addExpenseStatistics(simpleName, spense, false);
            });
        }
        return billDataList;
    }

    /**
     * 审核合格的行数据，放到写入队列
     *
     * @param dataList 校验后的单据数据集合
     */
    protected void validatePutToOutQueue(final List<ImportBillData> dataList) {
        // 基础资料缓存
        if (this.dataValidateParams != null) {
            // Shares the base-data cache with the context for the next stage; the same container
            // is set again on every call.
            this.getImportStart().getImportContext().setBaseDataContainer(this.dataValidateParams.getBaseDataContainer());
        }
        final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = this.getImportStart().getImportContext().getImportLog().getRowErrors();

        // Each bill is kept only if no logged error row of its sheet lies within its startIndex to
        // endIndex range, both ends inclusive. Example: a bill on rows 5 to 8 with an error at row
        // 7 is dropped and counted as finished, while an error at row 9 keeps it. Base-data JSON
        // is cleared on every bill, kept or not.
        final List<ImportBillData> collect = dataList.stream().filter(billData -> {
            // 清除 里面大量的基础数据 json串
            billData.clearBaseDataJson();
            // 根据 sheetName:startIndex:endIndex 判断数据是否合法
            final ConcurrentHashMap<Integer, ImportRowErrorLog> errLogMap = rowErrors.get(billData.getSheetName());
            // No errors logged for this sheet means the bill passes without any scan.
            if (errLogMap == null) {
                return true;
            }

            // Scans every error row of the sheet for each bill and stops at the first hit, so the
            // cost grows with the number of logged errors.
            final Enumeration<Integer> keys = errLogMap.keys();
            while (keys.hasMoreElements()) {
                final Integer row = keys.nextElement();
                if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
                    //校验失败的单据计入已完成单据数
                    this.importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData));
                    return false;
                }
            }

            return true;
        }).collect(Collectors.toList());

        if (collect.size() > 0) {
            // Only non-empty lists are queued, and bills are counted as successfully validated
            // only after they are placed in the output queue.
            super.putToOutQueue(collect);
            //统计验后提交的单据数
            collect.forEach(item -> {
                int count = ImportUtil.statisticsBillCount(item);
                this.importStart.getImportContext().addSuccessedValidateBillCount(count);

            });
        }

    }

    /**
     * 区域权限信息转换成Map 方便查询
     *
     * @param fieldEntryEvaDtos 字段权限信息集合
     * @return <areaFieldId,ContentFieldEntryEvaDto>
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // A null list gives an empty map, null entries are skipped, and for a repeated areaFieldId
        // the later entry replaces the earlier one.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<Long, ContentFieldEntryEvaDto>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }
}
