/*
 * Background worker that samples the import pipeline and collects statistics for it. While the
 * import runs, it wakes every 2 seconds and appends queue sizes, suggester values, child task
 * counts, cache sizes and CPU and memory readings to ImportSampling. When enabled, it prints the
 * combined JSON at most once a minute. After the stop flag is set, it watches the other workers
 * and forces any still running after ten minutes to end. Other workers call its add methods from
 * their own threads, and each group of counters is updated under its own lock.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.DataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.ValidateDataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportPerformance;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportSampling;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportTrace;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;

public class IndMonitor extends IndImportWorker {

	private static Log log = LogFactory.getLog(IndReporter.class);

	/**
	 * Time of the last printed performance log; it also gates cache sampling, and it is reset only
	 * when a log is printed.
	 */
	private long lastRunTimeStap = System.currentTimeMillis();

	/**
	 * There is one lock per counter group, so expense, queue, cache and trace updates from
	 * different worker threads do not block each other; otherLock covers two methods.
	 */
	private ReentrantLock expenseLock = new ReentrantLock();

	private ReentrantLock queueLock = new ReentrantLock();

	private ReentrantLock cacheLock = new ReentrantLock();

	private ReentrantLock otherLock = new ReentrantLock();

	private ReentrantLock memsLock =new ReentrantLock();


	private ImportPerformance importPerformance = new ImportPerformance();

	private ImportSampling importSampling = new ImportSampling();

	private ImportTrace importTrace = new ImportTrace();

	public ImportPerformance getImportPerformance() {
		return importPerformance;
	}

	public void setImportPerformance(ImportPerformance importPerformance) {
		this.importPerformance = importPerformance;
	}

	public ImportSampling getImportSampling() {
		return importSampling;
	}

	public void setImportSampling(ImportSampling importSampling) {
		this.importSampling = importSampling;
	}

	public ImportTrace getImportTrace() {
		return importTrace;
	}

	public void setImportTrace(ImportTrace importTrace) {
		this.importTrace = importTrace;
	}

	/**
	 * Built without queues or a pool, so end only sets the end flag and logs.
	 */
	public IndMonitor(IndImportStart importStart) {
		super(IndMonitor.class.getSimpleName(), importStart);

	}

	@Override
	public Object call() throws Exception {
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		log.info(name + "_started.");

		while (!importStart.getStoppedFlag() && !this.endFlag) {

			try {

				// The sleep comes first, so the first sample is taken 2 seconds after start.
				TimeUnit.MILLISECONDS.sleep(2000);

				// 解析队列监控
				ImportQueue<ImportBillData> paserQueue = importStart.getPaserQueue();
				this.addSamplingData(paserQueue.getName(), paserQueue.getQueue().size());

				// 临时存储队列监控
				ImportQueue<ImportBillData> tempStoreQueue = importStart.getTempStoreQueue();
				this.addSamplingData(tempStoreQueue.getName(), tempStoreQueue.getQueue().size());

				// 数据校验结果队列监控
				ImportQueue<ImportBillData> bdValidateresultQueue = importStart.getWaitInStoreQueue();
				this.addSamplingData(bdValidateresultQueue.getName(), bdValidateresultQueue.getQueue().size());

				// Workers are looked up by simple class name, and each block is skipped when that
				// stage is not registered.
				IndImportWorker importWorker = importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
				if (importWorker != null) {
					IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher) importWorker;
					DataFlowSuggester suggester = saveOpDispatcher.getSuggester();
					this.addSamplingData("suggestBatchSize", suggester.getSuggestBatchSize());
					this.addSamplingData("suggestThreads", suggester.getSuggestThreads());

					this.addSamplingData(saveOpDispatcher.getName() + "_workingThreadCount",
							saveOpDispatcher.getChildThreadMonitor().get());

				}

				IndImportWorker importWorker2 = importStart.getWorkers()
						.get(IndTempStoreDispatcher.class.getSimpleName());
				if (importWorker2 != null) {
					IndTempStoreDispatcher tempStoreDispatcher = (IndTempStoreDispatcher) importWorker2;

					this.addSamplingData(tempStoreDispatcher.getName() + "_workingThreadCount",
							tempStoreDispatcher.getChildThreadMonitor().get());

				}

				IndImportWorker importWorker3 = importStart.getWorkers()
						.get(IndDataValidateManager.class.getSimpleName());
				if (importWorker3 != null) {
					IndDataValidateManager dataValidateManager = (IndDataValidateManager) importWorker3;
					ValidateDataFlowSuggester suggester = dataValidateManager.getSuggester();
					this.addSamplingData("Validator_suggestThreads", suggester.getSuggestThreads());
					this.addSamplingData(dataValidateManager.getName() + "_workingThreadCount",
							dataValidateManager.getChildThreadMonitor().get());
				}

				// 基础资料缓存监控
				BaseDataContainer baseDataContainer = importStart.getImportContext().getBaseDataContainer();

				// lastRunTimeStap moves only when a log is printed. With printing off, this block
				// therefore runs on every tick once 30 seconds have passed since construction;
				// with printing on, it runs on ticks more than 30 seconds after the last print.
				if (baseDataContainer != null && System.currentTimeMillis() - lastRunTimeStap > 30000) {
					Map<Object, DynamicObject> existsEntityDyMap = baseDataContainer.getExistsEntityDyMap();
					this.addSamplingData("basedataIdTableCount", baseDataContainer.getBasedataIdTable().values().size());
					this.addSamplingData("basedataTableCount", baseDataContainer.getBasedataTable().values().size());
					this.addSamplingData("existsEntityDyMapCount", existsEntityDyMap.size());

				}

				Map<String, String> samplingCpuMem = MethodUtil.samplingCpuMem();

				this.addSamplingData("memory", samplingCpuMem.get("memory"));
				this.addSamplingData("cpu", samplingCpuMem.get("cpu"));

				// The setting must equal the string "true"; any other value skips printing, and
				// then the timestamp is never reset.
				if ("true".equals(MCConfigConstant.isPrintMonitorLog())
						&& System.currentTimeMillis() - lastRunTimeStap > 60000) {

					log.info("Performancelog->{}", this.getPerformancelog());
					this.lastRunTimeStap = System.currentTimeMillis();

				}

			} catch (Throwable e) {
				log.error(e);
				importStart.writeErrorLog(e);
			}

		}

		log.info(name + "_timeOut_started.");
		Date start = new Date();
		// Runs once the import is stopped or this worker has ended. The loop ends when something
		// sets this worker's end flag or the 10 minute limit below is hit.
		while (!this.endFlag) {

			List<IndImportWorker> alives = new LinkedList<>();

			try {

				TimeUnit.MILLISECONDS.sleep(2000);
				Map<String, IndImportWorker> workers = importStart.getWorkers();
				workers.values().forEach(worker -> {

					// The monitor leaves itself out by name, so it never counts or shuts down
					// itself.
					if (!worker.getEndFlag() && !name.equalsIgnoreCase(worker.getName())) {
						alives.add(worker);
					}
				});

				// 600000 ms is 10 minutes from the start of this phase. Every worker still alive
				// then gets its end flag set and its pool shut down, and its name is recorded
				// under timeOutWorkers in the trace.
				if (System.currentTimeMillis() - start.getTime() > 600000) {
					alives.forEach(worker -> {
						worker.setEndFlag(true);
						try {
							MethodUtil.shutdownNowThreadPool(worker.getPool());
						} catch (Throwable e1) {
							log.error(e1);
						}
					});

					List<String> names = alives.stream().map(de -> de.getName()).collect(Collectors.toList());

					importTrace.getOther().put("timeOutWorkers", names);
					this.endFlag = true;
				}
			} catch (Throwable e) {
				log.error(e);
			}

		}
		this.end();
		return null;
	}

	/**
	 * Reads the statistics through importStart.getMonitor(), so it reports the monitor registered
	 * there rather than necessarily this instance.
	 */
	public String getPerformancelog() {

		Map<String, Object> jsonMap = Maps.newHashMapWithExpectedSize(3);
		jsonMap.put("performance", importStart.getMonitor().getImportPerformance());
		jsonMap.put("trace", importStart.getMonitor().getImportTrace());
		jsonMap.put("sampling", importStart.getMonitor().getImportSampling());

		return JSONObject.toJSONString(jsonMap);
	}

	public void addExpenseStatistics(Class obj, Long value, boolean isSingle) {
		String simpleName = obj.getSimpleName();
		this.addExpenseStatistics(simpleName, value, isSingle);
	}

	/**
	 * Adds value to the running total for key. With isSingle false it also updates the max and the
	 * execution count, which computeAverageExpense needs. Math.toIntExact throws
	 * ArithmeticException once a total passes Integer.MAX_VALUE, and the finally block still
	 * unlocks.
	 */
	public void addExpenseStatistics(String key, Long value, boolean isSingle) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			expenseLock.lock();
			Map<String, Integer> totalExpense = importPerformance.getTotalExpense();
			Integer oldValue = totalExpense.get(key);
			if (ObjectUtils.isEmpty(oldValue)) {
				totalExpense.put(key, Math.toIntExact(value));
			} else {
				totalExpense.put(key, Math.toIntExact(oldValue + value));
			}

			if (isSingle) {
				return;
			}
			addMaxExpense(key, value);
			addTotalExcuteCount(key);
		} finally {
			expenseLock.unlock();
		}

	}

	/**
	 * value is added to the key's running count; total, when given, feeds the max, where -1 marks
	 * it as unknown.
	 */
	public void addQueueStatistics(String key, Integer value, Integer total) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			queueLock.lock();
			Map<String, Integer> totalQueueCount = importPerformance.getTotalQueueCount();
			Integer oldValue = totalQueueCount.get(key);
			if (ObjectUtils.isEmpty(oldValue)) {
				totalQueueCount.put(key, value);
			} else {
				totalQueueCount.put(key, oldValue + value);
			}
			if (total != null) {
				addMaxQueueCount(key, total);
			}
		} finally {
			queueLock.unlock();
		}

	}

	public void addTotalCachedCount(String key, Integer value) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			cacheLock.lock();
			Map<String, Integer> totalCachedCount = importPerformance.getTotalCachedCount();
			Integer oldValue = totalCachedCount.get(key);
			if (ObjectUtils.isEmpty(oldValue)) {
				totalCachedCount.put(key, value);
			} else {
				totalCachedCount.put(key, oldValue + value);

			}
		} finally {
			cacheLock.unlock();
		}

	}

	/**
	 * A key in the other map must be used either by this counter or by addOtherListData, never
	 * both, since the stored value is cast to Integer here and to List there.
	 */
	public void addOtherTotalCount(String key, Integer value) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			otherLock.lock();
			ConcurrentHashMap<String, Object> other = importTrace.getOther();
			Integer oldValue = (Integer) other.get(key);

			if (ObjectUtils.isEmpty(oldValue)) {
				other.put(key, value);
			} else {
				other.put(key, oldValue + value);
			}
		} finally {
			otherLock.unlock();
		}

	}

	/**
	 * The same counter scheme as addOtherTotalCount, but on the mems map under its own lock.
	 */
	public void addMEMSTotalCount(String key, Integer value) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			memsLock.lock();
			ConcurrentHashMap<String, Object> other = importTrace.getMems();
			Integer oldValue = (Integer) other.get(key);
			if (ObjectUtils.isEmpty(oldValue)) {
				other.put(key, value);
			} else {
				other.put(key, oldValue + value);
			}
		} finally {
			memsLock.unlock();
		}

	}

	/**
	 * Shares otherLock with addOtherTotalCount; computeIfAbsent creates the list on first use so
	 * that later values append to it.
	 */
	public void addOtherListData(String key, Object value) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			otherLock.lock();
			ConcurrentHashMap<String, Object> other = importTrace.getOther();
			List<Object> logs = (List<Object>) other.computeIfAbsent(key, val -> new LinkedList<>());
			logs.add(value);
		} finally {
			otherLock.unlock();
		}

	}

	/**
	 * Unlike the other add methods this takes no lock, and each list grows by one entry per call
	 * for the whole import.
	 */
	public void addSamplingData(String key, Object value) {
		if (StringUtils.isEmpty(key) || value == null) {
			return;
		}

		Map<String, List<Object>> sampling = importSampling.getSampling();
		List<Object> logs = sampling.computeIfAbsent(key, val -> new LinkedList<>());
		logs.add(value);

	}

	/**
	 * Integer division of total by count, e.g. 1000 ms over 3 runs gives 333. Keys recorded only
	 * as single expenses have no count and get no average.
	 */
	public synchronized void computeAverageExpense() {
		Iterator<Map.Entry<String, Integer>> iterator = importPerformance.getTotalExpense().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> next = iterator.next();
			Integer count = importPerformance.getTotalExcuteCount().get(next.getKey());
			if (!ObjectUtils.isEmpty(count)) {
				int avg = next.getValue() / count;
				importPerformance.getAverageExpense().put(next.getKey(), avg);
			}

		}
	}

	/**
	 * A value of -1 always replaces the stored max; otherwise the larger value wins.
	 */
	private void addMaxExpense(String key, Long value) {
		Map<String, Integer> maxExpense = importPerformance.getMaxExpense();
		Integer oldValue = maxExpense.get(key);
		if (ObjectUtils.isEmpty(oldValue) || value.equals(-1L)) {
			maxExpense.put(key, Math.toIntExact(value));
		} else {
			if (value > oldValue) {
				maxExpense.put(key, Math.toIntExact(value));
			}
		}
	}

	private void addTotalExcuteCount(String key) {
		Map<String, Integer> totalExcuteCount = importPerformance.getTotalExcuteCount();
		Integer count = totalExcuteCount.get(key);
		if (ObjectUtils.isEmpty(count)) {
			totalExcuteCount.put(key, 1);
		} else {
			totalExcuteCount.put(key, ++count);
		}
	}

	/**
	 * A value of -1 always replaces the stored max, and once -1 is stored no later total replaces
	 * it; e.g. stored 50, then -1, then 80 leaves -1.
	 */
	private void addMaxQueueCount(String key, Integer value) {
		Map<String, Integer> maxQueueCount = importPerformance.getMaxQueueCount();
		Integer oldValue = maxQueueCount.get(key);
		if (ObjectUtils.isEmpty(oldValue) || value.equals(-1)) {
			maxQueueCount.put(key, value);
		} else {
			if (!oldValue.equals(-1) && (value > oldValue)) {
				maxQueueCount.put(key, value);
			}
		}
	}

}
