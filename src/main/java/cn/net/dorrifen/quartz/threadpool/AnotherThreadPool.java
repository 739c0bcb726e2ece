/*
 * Thread pool that keeps its own count of finished tasks and lets callers reset it to zero, for
 * example at the start of each scheduled round.
 */
package cn.net.dorrifen.quartz.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 定时任务使用的线程池：已完成任务数可在每轮开始时清零
 */
public class AnotherThreadPool extends ThreadPoolExecutor {

	/**
	 * Replaces the base class's cumulative count with one that can be reset.
	 */
	private final AtomicLong completedTaskCount = new AtomicLong();

	public AnotherThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// afterExecute runs whether the task ended normally or threw, so failed tasks are counted
		// too.
		completedTaskCount.incrementAndGet();
	}

	/**
	 * 上次清零以来已完成的任务数
	 */
	@Override
	public long getCompletedTaskCount() {
		// Overrides the base method: it returns only the tasks finished since the last reset. A
		// task that finishes just after a reset counts toward the new round.
		return completedTaskCount.get();
	}

	public void resetCompletedTaskCount() {
		completedTaskCount.set(0);
	}
}
