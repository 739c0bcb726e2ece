/*
 * Staging stage between batch submitters and MigrateBatchPool. Static methods let any thread add
 * batches to a static pre-queue and record, per batch number, whether a reply is wanted. The run
 * loop moves one batch at a time into the pool. After five idle checks of 30 seconds it calls the
 * pool's consumer notification.
 */
package cn.net.dorrifen.common.migrate;

import cn.net.dorrifen.domain.BatchInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public class BatchProducerProxy implements Runnable {
	static Logger _log = Logger.getLogger(BatchProducerProxy.class);
	/**
	 * Static, so every caller of putBatchForSync shares one queue regardless of which proxy
	 * instance runs.
	 */
	private static LinkedBlockingDeque<BatchInfo> prePool = new LinkedBlockingDeque<BatchInfo>();
	private MigrateBatchPool batchPool;
	private Integer timingCounter = 0;
	/**
	 * Maps batch number to whether a reply is wanted. It is reached only through the synchronized
	 * static methods below, which lock on the class.
	 */
	private static Map<String,Boolean> batchResMap = new HashMap<String,Boolean>();

	public BatchProducerProxy(MigrateBatchPool pool) {
		this.batchPool = pool;
	}

	@Override
	public void run() {
		while (true) {
			if (prePool.size() > 0) {
				// put may block when the pool is full, so a batch stays at the head of prePool
				// until the pool accepts it.
				batchPool.put(prePool.getFirst());
				prePool.removeFirst();
				timingCounter = 0;
				_log.info(new StringBuilder("after get one batch into batchPool,prePool size:")
							.append(prePool.size()).toString());
			} else {
				// Counts consecutive idle 30 s sleeps. The fifth, about 150 s after the last moved
				// batch, triggers notifyComsumer.
				timingCounter++;
				try {
					Thread.sleep(30000L);
				} catch (InterruptedException e) {
				}
				if (timingCounter >= 5) {
					_log.info("It is time to migrate,prepare to notify consumer");
					this.batchPool.notifyComsumer();
					timingCounter = 0;
				}
				
			}
		}
	}
	
	public synchronized static void putBatchForSync(BatchInfo batch) {
		prePool.add(batch);
		_log.info(new StringBuilder("after put batch into prePool,prePool size:")
						.append(prePool.size()).toString());
	}
	
	/**
	 * Records the reply flag before queueing, so a consumer that gets the batch can already look
	 * the flag up.
	 */
	public synchronized static void putPath(BatchInfo batch,boolean needRes) {
		batchResMap.put(batch.getBatchNo(), needRes);
		putBatchForSync(batch);
	}
	
	/**
	 * Returns the stored flag once and deletes it. Unknown or already-read batch numbers yield
	 * false.
	 */
	public synchronized static boolean batchNeedRes(String batchNo) {
		Boolean needRes = batchResMap.get(batchNo);
		if(needRes == null) {
			return false;
		}
		else {
			batchResMap.remove(batchNo);
			return needRes;
		}
	}

}
