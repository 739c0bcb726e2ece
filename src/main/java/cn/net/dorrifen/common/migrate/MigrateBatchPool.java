/*
 * Bounded hand-off between the producer and consumer threads, built on a static linked list
 * guarded by the instance monitor. put appends and, once the size reaches the limit, wakes waiters
 * and waits. get waits while the list is empty, waking others each time. notifyComsumer lets the
 * producer wake consumers and then park itself.
 */
package cn.net.dorrifen.common.migrate;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.init.config.LoadSinoConfig;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class MigrateBatchPool {
	Logger _log = Logger.getLogger(MigrateBatchPool.class);
	private final static LinkedList<BatchInfo> batchPool = new LinkedList<BatchInfo>();
	private final static Integer defaultPoolSize = 500;
	/**
	 * Read from the other_pool_size config entry. A missing or non-numeric value throws and falls
	 * back to 500.
	 */
	private static Integer MAX_POOL_SIZE = 0;
	static {
		try {
			MAX_POOL_SIZE = new Integer(LoadSinoConfig.getConfigBean()
					.getOther().get("other_pool_size"));
		} catch (Exception exp) {
			MAX_POOL_SIZE = defaultPoolSize;
		}
	}

	public synchronized void put(BatchInfo batch) {
		batchPool.add(batch);
		_log.debug(new StringBuilder("after put,batchPool size :")
					.append(batchPool.size())
					.toString());
		// With the limit 500, the put that makes the size 500 wakes consumers and waits once until
		// some thread calls notifyAll.
		if (batchPool.size() >= MAX_POOL_SIZE) {
			notifyAll();
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized BatchInfo get() {
		// Each empty check calls notifyAll before waiting, which releases a producer blocked in
		// put or notifyComsumer.
		while (batchPool.size() == 0) {
			notifyAll();
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		BatchInfo batch = batchPool.getFirst();
		batchPool.removeFirst();
		_log.debug(new StringBuilder("after get,batchPool size :")
				.append(batchPool.size()).toString());
		return batch;
	}
	
	public Integer size() {
		return batchPool.size();
	}
	
	/**
	 * The caller stays in wait until a consumer finds the pool empty in get and calls notifyAll.
	 */
	public synchronized void notifyComsumer() {
		notifyAll();
		try {
			_log.info("consumer received notification,prepare to migrate。");
			wait();
		} catch (InterruptedException e) {
		}
	}
}
