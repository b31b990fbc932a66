/*
 * Pairs a named LinkedBlockingQueue with the import starter, so that each enqueue through putOnce
 * is also reported to that starter's monitor.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.concurrent.LinkedBlockingQueue;

import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;

public class ImportQueue<T> {
	private String name;
	private LinkedBlockingQueue<T> queue;
	private IndImportStart importStart;
	
	public ImportQueue(String name, LinkedBlockingQueue<T> queue, IndImportStart importStart) {
		this.name = name;
		this.queue = queue;
		this.importStart = importStart;
	}
	

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the queue
	 */
	public LinkedBlockingQueue<T> getQueue() {
		return queue;
	}

	/**
	 * @param queue the queue to set
	 */
	public void setQueue(LinkedBlockingQueue<T> queue) {
		this.queue = queue;
	}


	/**
	 * offer never blocks. If the queue is full, it returns false and records (name, 0, -1);
	 * otherwise it records (name, 1, size), so a third stored item reports 3. A rejected item is
	 * not kept.
	 */
	public boolean putOnce(ImportBillData data) {
		boolean result = queue.offer((T) data);
		if(!result) {
			importStart.getMonitor().addQueueStatistics(name, 0, -1);
		} else {
			importStart.getMonitor().addQueueStatistics(name, 1, queue.size());
		}
		return result;
	}
}
