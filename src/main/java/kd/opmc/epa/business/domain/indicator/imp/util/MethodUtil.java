/*
 * Small helpers of the import workers: keeping the request context of the import on worker
 * threads, the app cache key of a task's state, JVM memory and CPU readings for the monitor,
 * closing a worker's pool, the progress shown while the user cannot stop the task, and the first
 * and last segments of dotted field keys such as "indctrtype.number".
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class MethodUtil {

    private static final long MB = 1024L * 1024L;

    private MethodUtil() {
    }

    /**
     * Makes the import's request context (user, trace id) the context of the calling worker
     * thread. A null context or the one already in place changes nothing.
     */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null && rc != RequestContext.get()) {
            RequestContext.set(rc);
        }
    }

    /**
     * Cache key of one piece of a task's state, e.g. ("42", "import", "status") gives
     * "import/42/status". The same key is written by the workers and read by the terminator and
     * the pages polling the task.
     */
    public static String getTaskCachePath(String taskPkId, String keyType, String key) {
        return keyType + "/" + taskPkId + "/" + key;
    }

    /**
     * Memory the JVM may use, has reserved and has free, in MB, for the import trace.
     */
    public static Map<String, Long> getMemoryConfig() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Long> config = new HashMap<>(4);
        config.put("maxMemory", runtime.maxMemory() / MB);
        config.put("totalMemory", runtime.totalMemory() / MB);
        config.put("freeMemory", runtime.freeMemory() / MB);
        return config;
    }

    /**
     * One reading for the monitor: "memory" is the used heap in MB and "cpu" the system load
     * average of the last minute (negative when the system does not report it).
     */
    public static Map<String, String> samplingCpuMem() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / MB;
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, String> sampling = new HashMap<>(2);
        sampling.put("memory", String.valueOf(used));
        sampling.put("cpu", String.valueOf(os.getSystemLoadAverage()));
        return sampling;
    }

    /**
     * Closes a worker's pool; workers built without a pool pass null, which is ignored.
     */
    public static void shutdownNowThreadPool(ThreadPool pool) {
        if (pool != null) {
            pool.close();
        }
    }

    /**
     * Progress shown while the user cannot stop the task: the real progress, but never 100 before
     * the task has ended, and at least one second left while it runs. No finishedBillCount entry
     * is given, so the real count is shown.
     */
    public static Map<String, Integer> getVirtualProcess(int progress, int timeRemaining, float finishedBillCount,
            int totalBillCount) {
        Map<String, Integer> virtual = new HashMap<>(2);
        int shown = Math.min(progress, 99);
        virtual.put("progress", shown);
        virtual.put("timeRemaining", Math.max(timeRemaining, 1));
        return virtual;
    }

    /**
     * "indctrtype.number" gives "number"; a key without a dot is returned as it is.
     */
    public static String getLastKey(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }

    /**
     * "indctrtype.number" gives "indctrtype"; a key without a dot is returned as it is.
     */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        return dot < 0 ? key : key.substring(0, dot);
    }
}
