/*
 * Runnable for one batch on the re-migrate pool: the constructor fixes the batch, its client and
 * the class key, and run reloads the batch and passes it to BatchReMigrateTool.migrate.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.service.impl.NativeBatchDaoProxy;
import cn.net.dorrifen.transport.SinoImageClient;

import org.apache.log4j.Logger;

/**
 * 批量添加批次&影像
 */
public class BatchReMigrateThread implements Runnable {
	Logger _log = Logger.getLogger(BatchReMigrateThread.class);
	SinoImageClient client = null;
	BatchInfo batch = null;
	String nodeId = StaticConfigParameter.nodeID;
	String key;
	private NativeBatchDaoProxy nativeBatchDaoProxy;

	public BatchReMigrateThread(BatchInfo batch,
			SinoImageClient client) {
		this.client = client;
		this.batch = batch;
		// 批次赋值后才能取得影像类型密钥
		this.key = StaticConfigParameter.getImgClsByID(this.batch.getIclsId()).getPropertyByKey("ICLSKEY");
		nativeBatchDaoProxy = SpringContextHelper.getBean(NativeBatchDaoProxy.class);
	}

	@Override
	public void run() {
		String nodeNo[] = new String[1];
		nodeNo[0] = StaticConfigParameter.nodeID;
		// Reloads the batch by number, limited to this node, so the send uses the stored record at
		// run time rather than the queued row.
		batch = nativeBatchDaoProxy.queryBatchByNo(batch.getIclsId(), batch.getBatchNo(), nodeNo);
		BatchReMigrateTool.migrate(batch, key, client);
	}
}
