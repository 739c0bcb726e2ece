/*
 * Wraps a fixed-size executor of threadNum threads and reports whether any thread is free, so
 * callers can check before submitting.
 */
package cn.net.dorrifen.quartz.threadpool;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPool {

	private int threadNum = 0;

	private ThreadPoolExecutor pool = null;

	public ThreadPool(int num) {
		threadNum = num;
		pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadNum);
	}

	public void execute(Runnable command) {
		pool.execute(command);
	}

	/**
	 * 检查配置的线程及线程池是否可调用
	 *
	 * @return 活动线程数未达到配置数时返回true
	 */
	public boolean checkThreadPoolExecNum() {
		// Equality means every thread is busy; with 4 threads and 3 active it returns true.
		if (pool.getActiveCount() == threadNum) {
			return false;
		} else {
			return true;
		}
	}

	public int getThreadPoolActiveCount() {
		return pool.getActiveCount();
	}

}
