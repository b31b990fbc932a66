/*
 * Keeps one process-wide dispatcher that turns each import request into a BigExcelImportTask on a
 * shared pool. A semaphore holds the same number of permits as the pool's configured maximum
 * thread count. A permit is taken before each submission, so the number of queued tasks waits on
 * free permits rather than growing without bound. This class never releases a permit itself. Tasks
 * receive the dispatcher, whose getChildThreadSemaphore exposes the semaphore, together with the
 * shared childThreadMonitor counter.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.task.BigExcelImportTask;

/**
 * 导入分发器
 * 负责向子线程池提交导入任务
 * 设计为单例
 */
public class IndImportTaskDispatcher {
	private static final Log log = LogFactory.getLog(IndImportTaskDispatcher.class);
	private volatile static IndImportTaskDispatcher instance = null;
	
	protected AtomicInteger childThreadMonitor;// 子线程监控
	protected Semaphore childThreadSemaphore; // 子线程管控
	/**
	 * Static but assigned only in the private constructor, which getInstance runs once, so the
	 * pool name carries the trace id of the request that first created the dispatcher.
	 */
	private static ThreadPool pool;
	
	private IndImportTaskDispatcher() {
		pool = ThreadPools.newCachedThreadPool(IndImportTaskDispatcher.class.getSimpleName() + RequestContext.get().getTraceId(), 0, MCConfigConstant.getTaskDispatcherMaxThread());
		this.childThreadMonitor = new AtomicInteger(0);
		this.childThreadSemaphore = new Semaphore(MCConfigConstant.getTaskDispatcherMaxThread());
		
		log.info("MCConfigConstant:" + MCConfigConstant.getAllConfigInfo());
	}

	/**
	 * 返回实例对象，设计为单例模式
	 * @return
	 */
	public static IndImportTaskDispatcher getInstance() {
		// Double-checked locking: the volatile field lets the unlocked first check see a fully
		// built instance, and the second check inside the lock stops two threads from both
		// constructing one.
		if (instance == null) {
            synchronized (IndImportTaskDispatcher.class) {
                if (instance == null) {
                    instance = new IndImportTaskDispatcher();
                }
            }
        }
        return instance;
	}
		
	public Semaphore getChildThreadSemaphore() {
		return childThreadSemaphore;
	}


	/**
	 * 收到新的任务
	 * @param params 导入参数，会补充taskPkId和isRecoveryTask
	 */
	public Result receivedNewTask(Map<String, Object> params) {
		Result result = new Result();
		// The task record is created before the submission is attempted, so a record exists even
		// when submitWithTimeOut throws afterwards.
		long taskPKId = TaskService.createTask(params);
		result.setSuccess(true);
		result.setData(taskPKId);

		// Writes into the caller's map, so the caller sees taskPkId and isRecoveryTask=false after
		// this call returns.
		params.put("taskPkId", taskPKId);
		params.put("isRecoveryTask", false);
		
		BigExcelImportTask task = new BigExcelImportTask(params, this, this.childThreadMonitor);
		boolean ret = this.submitWithTimeOut(task);
		if (!ret) {
			result.setSuccess(false);
			result.setCode("900");//submit excel_task faild.
		}
		return result;
	}
		
	/**
	 * Waits up to 5 seconds for a permit. It returns true once the task is submitted. A timeout
	 * throws a KDException with code 900, and the catch-all rewraps that, and any other failure,
	 * as a KDException with systemError, so failures surface as exceptions rather than false.
	 */
	protected boolean submitWithTimeOut(Callable<Object> task) {
		try {
			if (childThreadSemaphore.tryAcquire(5, TimeUnit.SECONDS)) {
				pool.submit(task);
				
				return true;
			}
			throw new KDException(new ErrorCode("900", ResManager.loadKDString("等待子线程池空闲线程超时", "ImportTaskDispatcher_0", "opmc-epa-business", new Object[0])));
		}catch(Throwable e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
	}
	
}
