/*
 * Performance figures of one import, filled by IndMonitor and written out as JSON: for each key
 * (a worker, a task or a queue name) the total, longest and average time in milliseconds, how
 * often it ran, how many items went through a queue and the queue's largest size, and how many
 * items were cached. All maps are concurrent because every worker thread reports into them.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImportPerformance {

    private Map<String, Integer> totalExpense = new ConcurrentHashMap<>(16);

    private Map<String, Integer> maxExpense = new ConcurrentHashMap<>(16);

    private Map<String, Integer> totalExcuteCount = new ConcurrentHashMap<>(16);

    private Map<String, Integer> averageExpense = new ConcurrentHashMap<>(16);

    private Map<String, Integer> totalQueueCount = new ConcurrentHashMap<>(16);

    private Map<String, Integer> maxQueueCount = new ConcurrentHashMap<>(16);

    private Map<String, Integer> totalCachedCount = new ConcurrentHashMap<>(16);

    public Map<String, Integer> getTotalExpense() {
        return totalExpense;
    }

    public Map<String, Integer> getMaxExpense() {
        return maxExpense;
    }

    public Map<String, Integer> getTotalExcuteCount() {
        return totalExcuteCount;
    }

    public Map<String, Integer> getAverageExpense() {
        return averageExpense;
    }

    public Map<String, Integer> getTotalQueueCount() {
        return totalQueueCount;
    }

    public Map<String, Integer> getMaxQueueCount() {
        return maxQueueCount;
    }

    public Map<String, Integer> getTotalCachedCount() {
        return totalCachedCount;
    }
}
