/*
 * Holds fixed batch sizes, intervals, timeouts and thresholds as interface constants, plus five
 * runtime switches read through ConfigurationUtil under hr.hies keys. Each switch accessor reads
 * its key again on every call, so a changed setting is picked up on the next call.
 * getAllConfigInfo gathers all five current values into one map.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * MonitorConfig 和 全局配置
 * 开关/阈值
 *
 */
public interface MCConfigConstant {

	/**
	 * Interface fields are implicitly public static final, so this logger and the constants below
	 * are shared by every implementer and caller.
	 */
	Log LOGGER = LogFactory.getLog(MCConfigConstant.class);

	int MONITOR_TIMEOUT = 10;
	int PUT_QUEUE_TIMEOUT = 10;
	int VALIDATE_BATCH_SIZE = 1000;
	int WORKER_BATCH_SIZE = 1000;
	int DB_TRAN_BATCH_SIZE = 50;
	int MIN_OP_SUGGEST_BATCH_SIZE = 50;
	int MIN_OP_SUGGEST_THREADS = 1;
	int RUN_TASK_TIME_OUT = 20;
	int MAX_PUT_QUEUE_RETRY_TIMES = 100;
	int SPLIT_EXCEL_MAX_ROW_COUNT = 1048576;
	int PROGRESSER_INTERVAL = 1000;
	int TERMINATOR_INTERVAL = 2000;
	int MONITOR_INTERVAL = 2000;
	int TIME_REMAININGANALYSER_INTERVAL = 1000;
	int QUEUE_SIZE = 3000;
	int CALLOP_STANDEXPENSE = 3000;
	int CALLOP_MAXBATCHSIZE = 1000;
	int ALGO_MIN_REMAIN_MEMORY_SIZE = 3024;
	int ALGO_JOIN_MIN_REMAIN_MEMORY_SIZE = 1048;
	/**
	 * Compute the relation entity as dynamic temporary data
	 */
	int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_THRESHOLD = 200000;

	int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_BATCH_SIZE = 1000;

	/**
	 * 读取Excel数据行大小
	 */
	int EXCEL_ROW_ACCESS_WINDOW_SIZE = 5000;

	String KEY_HR_HIES_DEBUGOFFLINETASK = "hr.hies.debugOffLineTask";
	String KEY_HR_HIES_DISABLETASKQUEUE = "hr.hies.disableTaskQueue";
	String KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD = "hr.hies.taskDispatcher.maxThread";
	String KEY_HR_HIES_ISPRINTMONITORLOG = "hr.hies.isPrintMonitorLog";
	String KEY_HR_HIES_WORKER_MAXTHREAD = "hr.hies.worker.maxThread";


	/**
	 * Builds a new map on each call by invoking the five accessors, so the values have mixed
	 * types: Boolean for the two flags, Integer for the two thread counts, and the raw String from
	 * isPrintMonitorLog.
	 */
	static Map<String, Object> getAllConfigInfo() {
		final Map<String, Object> map = new HashMap<>(16);
		map.put(KEY_HR_HIES_DEBUGOFFLINETASK, debugOffLineTask());
		map.put(KEY_HR_HIES_DISABLETASKQUEUE, isDisableTaskQueue());
		map.put(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, getTaskDispatcherMaxThread());
		map.put(KEY_HR_HIES_ISPRINTMONITORLOG, isPrintMonitorLog());
		map.put(KEY_HR_HIES_WORKER_MAXTHREAD, getWorkerMaxThread());
		return map;
	}

	static boolean debugOffLineTask() {
		final String val = ConfigurationUtil.getString(KEY_HR_HIES_DEBUGOFFLINETASK, "false");
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
		// as "yes" or "1", gives false rather than an error.
		return Boolean.parseBoolean(val);
	}

	static boolean isDisableTaskQueue() {
		final String val = ConfigurationUtil.getString(KEY_HR_HIES_DISABLETASKQUEUE, "false");
		return Boolean.parseBoolean(val);
	}

	static int getTaskDispatcherMaxThread() {
		try {
			String val = ConfigurationUtil.getString(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, "8");
			// A non-numeric value such as "eight" makes parseInt throw; the catch logs it and
			// returns 8, the same value as the default.
			return Integer.parseInt(val);
		} catch (Throwable e) {
			LOGGER.error("getTaskDispatcherMaxThread error: ", e);
			return 8;
		}
	}

	static String isPrintMonitorLog() {
		// Unlike the other flags, this one is returned unparsed, so callers get text such as
		// "true" or "TRUE" and must compare it themselves.
		return ConfigurationUtil.getString(KEY_HR_HIES_ISPRINTMONITORLOG, "true");
	}

	static int getWorkerMaxThread() {
		try {
			String val = ConfigurationUtil.getString(KEY_HR_HIES_WORKER_MAXTHREAD, "4");
			return Integer.parseInt(val);
		} catch (Throwable e) {
			LOGGER.error("getTaskDispatcherMaxThread error: ", e);
			return 4;
		}
	}

}
