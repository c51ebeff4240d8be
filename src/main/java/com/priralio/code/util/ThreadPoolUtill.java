/*
 * Holds one app-wide ThreadPoolExecutor behind a lazily created singleton. Submitted tasks start
 * new threads up to the core size, then wait in a queue of 16, then start extra threads up to the
 * maximum. Beyond that, the rejection handler runs the task on the caller's thread. config and
 * restoreDefaultConfig resize the live pool.
 */
package com.priralio.code.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.linphone.mediastream.Log;

public class ThreadPoolUtill {

	private static final String TAG=ThreadPoolUtill.class.getSimpleName();
	
	private static final int CPU_COUNT=Runtime.getRuntime().availableProcessors();//获得可用 CPU
	/**
	 * With 8 CPUs, min(7,4) gives 4 core threads; with 1 or 2 CPUs the floor gives 2. The maximum
	 * is then 32 for 8 CPUs.
	 */
	private static final int CORE_POOL_SIZE=Math.max(2, Math.min(CPU_COUNT-1, 4));//计算核心线程数 最小为2 最大为4
	private static final int MAX_POOL_SIZE= CPU_COUNT*4;//计算最大线程数
	private static final int KEEP_ALIVE_SECONDS=60;//存活时间
	
	private static final int QUEUE_TASK_SIZE=16;
	
	private ThreadPoolExecutor threadPoolExecutor;
	
	//排队使用的任务添加到这里，中超过当前处理的线程数量capacity工作队列
	private BlockingQueue<Runnable> workQueue=new LinkedBlockingQueue<Runnable>(QUEUE_TASK_SIZE);
	
	//拒绝策略
	private static final RejectedExecutionHandler REJECT_HANDLER =new RejectedExecutionHandler() {
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			Log.e(TAG, "thread pool is full, can't reccept any task" );
			// After shutdown, rejected tasks are only logged and dropped.
			if(!executor.isShutdown()){
				r.run(); //在调用者线程中直接运行该任务
			}
		}
	};
	
	//保证线程名都是唯一
	private static final ThreadFactory threadFactory=new ThreadFactory() {
        private final AtomicInteger mCount=new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			// getAndIncrement gives each thread a distinct number starting at 1: "new-thread #1",
			// "new-thread #2" and so on.
			String threadName="new-thread #"+mCount.getAndIncrement();
			Log.i(TAG, "thread pool add new thread"+threadName);
			return new Thread(r	, threadName);
		}
	};
	
	/**
	 * Field initializers run before this body, so workQueue already exists when init passes it to
	 * the executor.
	 */
	private ThreadPoolUtill(){
		init();
	}
	
	private static final class SingleHolder{
		private static final ThreadPoolUtill instance=new ThreadPoolUtill();
	}
	
	public static ThreadPoolUtill getInstance(){
		return SingleHolder.instance;
	}
	
	/**
	 * Max must not be below core, or the executor throws IllegalArgumentException. The maximum is
	 * raised first when the new core is above it, and lowered last otherwise.
	 */
	public void config(int corePoolSize,int maxPoolSize){
		// Example: config(40, 48) with the default maximum of 32 raises the maximum to 48 first,
		// then sets core to 40.
		if(corePoolSize>threadPoolExecutor.getMaximumPoolSize()) threadPoolExecutor.setMaximumPoolSize(maxPoolSize);
		threadPoolExecutor.setCorePoolSize(corePoolSize);
		threadPoolExecutor.setMaximumPoolSize(maxPoolSize);
	}
	
	public void restoreDefaultConfig(){
		config(CORE_POOL_SIZE, MAX_POOL_SIZE);
	}
	
	private void init(){
		threadPoolExecutor=new ThreadPoolExecutor(
				CORE_POOL_SIZE, 
				MAX_POOL_SIZE,
				KEEP_ALIVE_SECONDS,
				TimeUnit.SECONDS, 
				workQueue, 
				threadFactory, 
				REJECT_HANDLER);
	}

	public  void execute(Runnable runnable){
		threadPoolExecutor.execute(runnable);
	}
	
	public void shutDownNow(){
		//立即关闭，并中断所有正在执行的线程
		threadPoolExecutor.shutdownNow();
	}
	
	public void shutDown(){
		//平滑的关闭该线程池
		threadPoolExecutor.shutdown();
		// Running tasks finish, but clearing the queue right after shutdown drops every task still
		// waiting, so those never run; later execute calls are rejected and dropped by
		// REJECT_HANDLER.
		workQueue.clear();
	}
	
	public interface RejectCallback{
		 void reject(String message,Runnable task);
	}
	
}
