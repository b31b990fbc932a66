/*
 * Estimates, once a second, how many seconds the import has left from the average elapsed time per
 * finished row, exposed through the getters. In serial mode it also estimates the validation time
 * left. The row total is the context's parsed count, raised to a sheet-size estimate while the
 * parser is still running. The params map carries that estimate and its completion flag between
 * ticks, and hasFinishedstartTime fixes when timing began.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;

/**
 * <p>指标数据导入工人——剩余时间计算器。
 *
 */
public class IndTimeRemainingAnalyser extends IndImportWorker {

    private static Log log = LogFactory.getLog(IndTimeRemainingAnalyser.class);

    /**
     * 参数键：是否已获取全部评估数据总行数
     */
    public static final String HAS_GETALL_ASSESS_TOTALBILLCOUNT = "hasGetAllAssessTotalBillCount";

    /**
     * 参数键：评估数据总行数
     */
    public static final String ASSESS_TOTALBILLCOUNT = "assessTotalBillCount";

    /**
     * 已完成导入开始时间。有数据完成导入才开始计时
     */
    private Date hasFinishedstartTime;

    /**
     * 剩余时间（单位：秒）。
     */
    private int timeRemaining;

    /**
     * 数据校验剩余时间（单位：秒）。
     */
    private int validateTimeRemaining;

    /**
     * 本次导入数据总行数。
     * <p>初始值为解析得到的数据总行数，如果评估数据总行数大于初始值，则为评估得到的数据总行数。
     */
    private int totalBillCount;

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public int getValidateTimeRemaining() {
        return validateTimeRemaining;
    }

    public IndTimeRemainingAnalyser(IndImportStart importStart) {
        super(IndTimeRemainingAnalyser.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(IndTimeRemainingAnalyser.class.getSimpleName() + "_started.");
        Map<String, Object> params =
                Maps.newHashMapWithExpectedSize(2);
        // The flag must be present and false, because getAssessTotalBillCount unboxes it and a
        // missing entry would throw on the first tick.
        params.put(HAS_GETALL_ASSESS_TOTALBILLCOUNT, false);

        while (!importStart.getStoppedFlag() && !endFlag) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);

                ImportContext importContext = importStart.getImportContext();
                // This is reset from the context on every tick, so a larger estimate used on an
                // earlier tick is dropped once the parser has ended.
                totalBillCount = importContext.getTotalBillCount();

                IndParser parser = (IndParser) importStart.getWorkers().get(IndParser.class.getSimpleName());
                if (parser != null && !parser.getEndFlag()) {
                    // 有解析进程时：评估数据总行数，若评估数据总行数比实际总行数大，则用评估数据总行数进行时间消耗评估
                    getAssessTotalBillCount(importContext, params);
                    // This is always present here: every call either stores it or returns early
                    // after an earlier call stored it together with the flag.
                    int assessTotalBillCount = (int)params.get(ASSESS_TOTALBILLCOUNT);
                    if (assessTotalBillCount > importContext.getTotalBillCount()) {
                        // 评估数据总行数
                        totalBillCount = assessTotalBillCount;
                        // 记录使用了评估行数
                        importStart.getMonitor().getImportTrace().getOther().put("TAUsedAssessCount", true);
                    }
                }
                // 如果是串行导入，需要计算数据校验剩余时间
                if (importContext.isSerialModel()) {
                    computeValidateTimeRemaining();
                }
                computeTimeRemaining();
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }
        end();
        return null;
    }

    /**
     * 计算数据校验剩余时间（单位：秒）。
     * <p>本方法的调用者仅限周期性剩余时间检测器（本类）。
     */
    private void computeValidateTimeRemaining() {
        ImportContext importContext = importStart.getImportContext();
        IndDataValidateManager validateManager = (IndDataValidateManager) importStart.getWorkers().get(IndDataValidateManager.class.getSimpleName());
        // 数据校验开始时间
        Date startTime = validateManager.getValidateStartTime();
        // 数据校验已处理的数据量
        AtomicInteger finishedValidateBillCount = importContext.getFinishedValidateBillCount();
        // No estimate is made until validation has started and at least one row is done, which
        // avoids dividing by zero; the previous value is kept meanwhile.
        if (startTime == null || finishedValidateBillCount.get() == 0) {
            return;
        }
        // 每条数据的数据校验平均消耗时间
        double avgSpense = (double)(System.currentTimeMillis() - startTime.getTime()) / finishedValidateBillCount.get();
        // 剩余时间（毫秒）
        long timeRemaining = (long)((totalBillCount - finishedValidateBillCount.get()) * avgSpense);
        // 剩余时间（秒）
        this.validateTimeRemaining = (int)(timeRemaining / 1000);
    }

    /**
     * 计算剩余时间（单位：秒）。
     * <p>本方法的调用者仅限周期性剩余时间检测器（本类）。
     */
    private void computeTimeRemaining() {
        ImportContext importContext = importStart.getImportContext();
        // 已完成的数据量
        AtomicInteger finishedBillCount = importContext.getFinishedBillCount();
        // The clock starts at the first tick that sees finished rows, not when the import starts,
        // so parsing time before any row finishes is not averaged in.
        if (hasFinishedstartTime == null && finishedBillCount.get() > 0) {
            // 有数据完成，开始计时
            hasFinishedstartTime = new Date();
        }
        if (hasFinishedstartTime == null || finishedBillCount.get() == 0) {
            return;
        }
        // 每条数据的导入平均消耗时间
        double avgSpense = (double)(System.currentTimeMillis() - hasFinishedstartTime.getTime()) / finishedBillCount.get();
        // 剩余时间（毫秒）
        long remainTime = (long)((totalBillCount - finishedBillCount.get()) * avgSpense);
        // 剩余时间（秒）
        this.timeRemaining = (int)(remainTime / 1000);
    }

    /**
     * 获取评估数据总行数
     * @param importContext context
     * @param params 评估参数
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getAssessTotalBillCount(ImportContext importContext, Map<String, Object> params) {
        // 已获取全部评估数据时不重复计算
        Boolean hasGetAllAssessTotalBillCount = (Boolean)params.get(HAS_GETALL_ASSESS_TOTALBILLCOUNT);
        // Once every sheet has been counted, the last stored estimate is kept and the sheet map is
        // not summed again.
        if (hasGetAllAssessTotalBillCount) {
            return params;
        }
        // 评估数据总行数
        AtomicInteger assessTotalBillCount = new AtomicInteger(0);
        ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap = importContext.getSheetDataSizeMap();
        // The estimate is the sum of each sheet entry's "totalCount", rebuilt from zero on each
        // call so that sheets added since the last tick are included.
        sheetDataSizeMap.values().forEach(item -> {
            Integer count = item.get("totalCount");
            assessTotalBillCount.getAndAdd(count);
        });
        // 统计是否有数据没被解析过
        if (sheetDataSizeMap.size() == importContext.getSheetRowCountMap().size()) {
            params.put(HAS_GETALL_ASSESS_TOTALBILLCOUNT, true);
        }
        params.put(ASSESS_TOTALBILLCOUNT, assessTotalBillCount.get());
        return params;
    }
}
