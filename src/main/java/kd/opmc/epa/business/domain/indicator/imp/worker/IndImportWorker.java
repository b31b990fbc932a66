/*
 * Base stage of a multi-threaded import pipeline: each worker drains records from an input queue
 * in batches of up to 1000 and pushes them to an output queue. It repeats until the shared stop
 * flag on IndImportStart or its own end flag is set, and a FinishedDataPackage at the tail of a
 * drained batch sets that end flag. end() then waits for child tasks, forwards one end marker
 * downstream and closes the pool. Child tasks run on a pool bounded by a semaphore of
 * workerMaxThread permits. Failures go to the IndImportStart error log, and fatal ones interrupt
 * the thread that built the worker.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.FinishedDataPackage;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class IndImportWorker implements Callable<Object> {

	private static Log log = LogFactory.getLog(IndImportWorker.class);

	protected String name;

	protected IndImportStart importStart;

	/**
	 * The thread that constructed the worker; interruptMainThread interrupts it, so the worker
	 * must be created on the thread that should be stopped on fatal errors.
	 */
	private Thread parentThread;

	protected ImportQueue<ImportBillData> inQueue;

	protected ImportQueue<ImportBillData> outQueue;

	protected ThreadPool pool;

	protected boolean endFlag = false;

	protected AtomicInteger childThreadMonitor = new AtomicInteger(0);

	/**
	 * Holds workerMaxThread permits: submitWithTimeOut takes one per child task, and end and
	 * waiteChildFinished take all of them to wait until every permit is back.
	 */
	protected Semaphore childThreadSemaphore;

	public IndImportWorker(String name, IndImportStart importStart, ImportQueue<ImportBillData> inQueue,
			ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
		super();
		this.name = name;
		this.importStart = importStart;
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.parentThread = Thread.currentThread();

		// With a count of zero or less, neither pool nor semaphore exists, so end skips the child
		// wait, and submitWithTimeOut must not be used on such a worker.
		if (workerMaxThread > 0) {
			this.pool = ThreadPools.newCachedThreadPool(this.name + RequestContext.get().getTraceId(), 1,
					workerMaxThread);
			this.childThreadSemaphore = new Semaphore(workerMaxThread);
		}

	}

	public IndImportWorker(String name, IndImportStart importStart) {
		super();
		this.name = name;
		this.importStart = importStart;
		this.parentThread = Thread.currentThread();
	}

	public boolean getEndFlag() {
		return endFlag;
	}

	public void setEndFlag(boolean endFlag) {
		this.endFlag = endFlag;
	}

	public ThreadPool getPool() {
		return pool;
	}

	public IndImportStart getImportStart() {
		return importStart;
	}

	public Thread getParentThread() {
		return parentThread;
	}

	public String getName() {
		return name;
	}

	public AtomicInteger getChildThreadMonitor() {
		return childThreadMonitor;
	}

	public Semaphore getChildThreadSemaphore() {
		return childThreadSemaphore;
	}

	@Override
	public Object call() throws Exception {
		long start = System.currentTimeMillis();
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		List<ImportBillData> tempBilldatas = null;
		// A failed batch is only logged, and the loop goes on until a stop flag or the end flag is
		// seen.
		while (!importStart.getStoppedFlag() && !this.endFlag) {

			try {
				tempBilldatas = this.getBatchData(1000);

				this.putToOutQueue(tempBilldatas);

			} catch (Throwable e) {
				log.error("", e);
			}

		}
		// Total run time is recorded as a single expense, so it adds to the total but not to the
		// max or the execution count.
		importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
		this.end();
		return null;
	}

	protected void end() {
		this.end(MCConfigConstant.getWorkerMaxThread());
	}

	/**
	 * The permit count given must equal the count the semaphore was built with; a larger value can
	 * never be granted and waits the full 20 minutes.
	 */
	protected void end(int workerMaxThread) {
		this.endFlag = true;

		if (this.childThreadSemaphore != null) {
			try {
				// Getting every permit at once means no child task still holds one; they are
				// handed back at once so the semaphore stays usable.
				boolean result = this.childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
				if (!result) { // 超时
					throw new KDException(new ErrorCode("901", ResManager.loadKDString("等待子线程池线程工作结束超时。",
							"IndImportWorker_0", "opmc-epa-business", new Object[] {})), new Object[0]);
				}

				this.childThreadSemaphore.release(workerMaxThread);
			} catch (Throwable e) {
				log.error(e);
				importStart.writeErrorLog(e);
				this.interruptMainThread();
			}
		}

		// 最后一个写入outQueue
		if (outQueue != null) {
			// The end marker is sent after the child wait, so downstream receives it only once the
			// children are done; it gets the usual 100 retries.
			int count = 100;
			this.putToOutQueue(new FinishedDataPackage(), count);
		}

		if (this.pool != null) {
			this.pool.close();
		}

		log.info(name.concat("_normally_finished!"));

	}

	public void waiteChildFinished() {
		this.waiteChildFinished(MCConfigConstant.getWorkerMaxThread());
	}

	/**
	 * The same wait as in end, but without setting the end flag, sending the marker or closing the
	 * pool, so the worker can keep running afterwards.
	 */
	public void waiteChildFinished(int workerMaxThread) {

		if (this.childThreadSemaphore != null) {
			try {
				boolean result = this.childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
				if (!result) { // 超时
					throw new KDException(new ErrorCode("901", ResManager.loadKDString("等待子线程池线程工作结束超时。",
							"IndImportWorker_0", "opmc-epa-business", new Object[] {})), new Object[0]);
				}

				this.childThreadSemaphore.release(workerMaxThread);
			} catch (Throwable e) {
				log.error(e);
				importStart.writeErrorLog(e);
				this.interruptMainThread();
			}
		}
	}

	protected List<ImportBillData> getBatchData(int size) {

		List<ImportBillData> tempBilldatas = new ArrayList<>(size);
		// 如果发生异常了 意味着整个执行结束了，自己的任务也完成吧
		if (importStart.getStoppedFlag() || endFlag) {
			return tempBilldatas;
		}

		// drainTo takes at most size items without blocking; on an empty queue the 1 second sleep
		// keeps the loop in call from spinning.
		int count = inQueue.getQueue().drainTo(tempBilldatas, size);

		if (count == 0) { // 队列为空 等待一会

			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				log.error(e);
			}

			return tempBilldatas;
		}

		// 队列的收尾标识：移除并结束本工作者
		if (tempBilldatas.get(tempBilldatas.size() - 1) instanceof FinishedDataPackage) {

			// Only the last drained element is checked; the marker is dropped from the batch and
			// the end flag is set, so call stops after forwarding the rest.
			tempBilldatas.remove(tempBilldatas.size() - 1);
			this.endFlag = true;
		}

		return tempBilldatas;
	}

	protected void putToOutQueue(List<ImportBillData> dataList) {
		for (ImportBillData data : dataList) {
			int count = 100;
			this.putToOutQueue(data, count);
		}
	}

	/**
	 * Each timed-out offer waits 10 seconds and retries with count one lower, so a start of 100
	 * allows 101 offers before error 906 is raised; the catch below turns that into a row error
	 * log for the record's sheet and index range.
	 */
	public void putToOutQueue(ImportBillData data, int count) {
		try {
			// 设置超时时间，以免因为队列满了导致死锁
			boolean result = outQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
			if (result == false) {

				// Passing -1 as the total makes IndMonitor.addMaxQueueCount pin this queue's max
				// at -1.
				importStart.getMonitor().addQueueStatistics(outQueue.getName(), 0, -1);
				if (count < 10) {
					importStart.getMonitor().addQueueStatistics(name + "_timeOut", 1, null);
				}

				// 超时时再试一次，重试次数用完则报错
				if (count < 1) {
					throw new KDBizException(new ErrorCode("906",
							ResManager.loadKDString("%s往队列中推数据重试次数没有了", "IndImportWorker_1", "opmc-epa-business",new Object[]{name}) ), new Object[] {});


				}

				// Once the import is stopped, the retry is skipped and the record is not written.
				if (!importStart.getStoppedFlag()) {
					count--;
					putToOutQueue(data, count)	;
				}
			} else {
				importStart.getMonitor().addQueueStatistics(outQueue.getName(), 1, outQueue.getQueue().size());
			}

		}catch(KDBizException e){
			log.error(e);
			if("906".equalsIgnoreCase(e.getErrorCode().getCode())){

				ImportRowErrorLog log = new ImportRowErrorLog(data.getSheetName(),
						data.getStartIndex(), data.getEndIndex(),
						e.getErrorCode().getMessage(), importStart
						.getImportContext().getImportLog());
				importStart.writeRowErrorLog(log);
			}
		} catch (Throwable e) {
			log.error(e);
			this.getImportStart().writeErrorLog(e);
		}
	}


	public void putToInQueue(List<ImportBillData> dataList) {
		for (ImportBillData data : dataList) {
			this.putToInQueue(data);
		}
	}


	/**
	 * Unlike putToOutQueue there is no retry limit: a full queue is retried every 10 seconds until
	 * it accepts the record or the import stops.
	 */
	protected void putToInQueue(ImportBillData data) {
		try {
			// 设置超时时间，以免因为队列满了导致死锁
			boolean result = inQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
			if (result == false) {

				importStart.getMonitor().addQueueStatistics(inQueue.getName(), 0, -1);
				if (!importStart.getStoppedFlag()) {
					this.putToInQueue(data);
				}
			} else {
				importStart.getMonitor().addQueueStatistics(inQueue.getName(), 1, inQueue.getQueue().size());
			}
		} catch (Throwable e) {
			log.error(e);
			this.getImportStart().writeErrorLog(e);
		}
	}
	/**
	 * The flag on importStart keeps the parent thread from being interrupted again; the system
	 * terminator is chosen only when the context has no user terminator.
	 */
	protected synchronized void interruptMainThread() {
		if (!importStart.getMainThreadInterruptFlag()) {
			log.info(this.getClass().getSimpleName() + "trigger_interruptThread.");
			// 如果没有自定义终结器，使用系统默认终结器
			if (!importStart.getImportContext().isUserHasTerminator()) {
				importStart.getImportContext().setSysTerminator(true);
			}
			this.getParentThread().interrupt();
			importStart.setMainThreadInterruptFlag(true);
		}
	}


	/**
	 * Waits up to 20 minutes for a free permit, which caps running child tasks at workerMaxThread;
	 * the wait is recorded as a non-single expense, so its max and count are kept.
	 */
	protected void submitWithTimeOut(Callable<Object> task) {
		try {
			long start = System.currentTimeMillis();
			if (!childThreadSemaphore.tryAcquire(20, TimeUnit.MINUTES)) {
				throw new KDException(new ErrorCode("900", ResManager.loadKDString("等待线程池有空闲线程超时",
						"IndImportWorker_1", "opmc-epa-business", new Object[] {})), new Object[0]);
			}
			importStart.getMonitor().addExpenseStatistics(this.getName() + "_submitWithTimeOut",
					System.currentTimeMillis() - start, false);

			pool.submit(task);
		} catch (Throwable e) {
			importStart.writeErrorLog(e);
			this.interruptMainThread();
		}

	}

}
