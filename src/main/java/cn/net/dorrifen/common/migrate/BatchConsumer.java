/*
 * Consumer side of the migration pipeline: each worker loops forever, blocking on the shared
 * MigrateBatchPool for the next batch. For that batch it reads the image class key, builds a
 * client for the configured sync node, and runs MigrateBatchTool.migrate. Afterwards it asks
 * BatchProducerProxy whether the batch was queued with a reply request, and if so sends a failure
 * or success message through ManualClient.
 */
package cn.net.dorrifen.common.migrate;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.quartz.task.taskthreadimp.MigrateBatchTool;
import cn.net.dorrifen.remoting.client.ManualClient;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.util.MsgConstant;

import java.util.Map;

import org.apache.log4j.Logger;

public class BatchConsumer implements Runnable {
	Logger _log = Logger.getLogger(BatchConsumer.class);
	/**
	 * The pool is shared with the producer, which feeds it from its own pre-queue.
	 */
	private MigrateBatchPool batchPool;
	
	public BatchConsumer(MigrateBatchPool pool) {
		this.batchPool = pool;
	}

	@Override
	public void run() {
		while (true) {
			// Blocks inside the pool until a batch is available, so this loop never spins on an
			// empty pool.
			BatchInfo batch = batchPool.get();
			try {
				// The ICLSKEY property of the batch's image class is passed to the migrate call
				// with the client.
				String key = StaticConfigParameter.getImgClsByID(
						batch.getIclsId()).getPropertyByKey("ICLSKEY");
				// A fresh client is built for every batch, so configuration changes to the sync
				// node apply to the next batch.
				SinoImageClient client = this.InitializeClient(batch.getIclsId());
				_log.info(new StringBuilder(">>>>>>>>>>")
								.append("开始实时同步,影像类型ID[")
								.append(batch.getIclsId())
								.append("],批次号[")
								.append(batch.getBatchNo())
								.append("]").toString());
				MigrateBatchTool.migrate(batch, key, client);
				_log.info(new StringBuilder(">>>>>>>>>>")
								.append("实时同步完毕,影像类型ID[")
								.append(batch.getIclsId())
								.append("],批次号[")
								.append(batch.getBatchNo())
								.append("]").toString());
				_log.debug("判断该批次是否需要返回同步结果信息...");
			} catch (Exception exp) {
				_log.error(new StringBuilder("##########")
						.append("实时同步影像类型ID[")
						.append(batch.getIclsId())
						.append("],批次号[")
						.append(batch.getBatchNo())
						.append("]失败，原因：")
						.append(exp.getMessage()).toString());
				exp.printStackTrace();
				// batchNeedRes removes the entry it reads, so the reply flag is consumed here on
				// failure.
				if(BatchProducerProxy.batchNeedRes(batch.getBatchNo()))  {
					_log.debug("需要应答...");
					ManualClient.response(new StringBuilder(MsgConstant.ERROR_FAILED).append(",").append(batch.getBatchNo()).toString());
					_log.info(new StringBuilder(MsgConstant.ERROR_FAILED).append(",").append(batch.getBatchNo()).toString());
				}
				else {
					_log.debug("不需要应答.");
				}
			}
			// After a failure reply the flag has already been removed, so this check returns false
			// and no success message follows. It is reached for successful batches and for batches
			// that failed without a reply request.
			if(BatchProducerProxy.batchNeedRes(batch.getBatchNo()))  {
				_log.debug("需要应答...");
				ManualClient.response(new StringBuilder(MsgConstant.SUCCESS_SUCCEED).append(",").append(batch.getBatchNo()).toString());
				_log.info(new StringBuilder(MsgConstant.SUCCESS_SUCCEED).append(",").append(batch.getBatchNo()).toString());
			}
			else {
				_log.debug("不需要应答.");
			}
		}
	}

	/**
	 * 用于初始化该影像类型的客户端连接
	 * @throws SinoImageException
	 */
	@SuppressWarnings("unused")
	private SinoImageClient InitializeClient(String iclsId) throws SinoImageException {
		// Throws if the node's image class state is "0". Otherwise it resolves the node named by
		// SYNCFNODE. When that node has NODEISCELL "1", it switches once to the node in
		// NODECELLID. The client is built from that node's IP, HTTP and socket values plus the
		// configured temp directory.
		Map<String,String> storageStrategy = StaticConfigParameter
				.getStorageStrategyByICLSID(iclsId);
		if("0".equals(storageStrategy.get("NODEICLSSTATE"))) {
			throw new RuntimeException(new StringBuilder("当前节点影像类型 [")
				.append(iclsId).append(
										"] 已被禁用").toString());
		}
		Map<String,String> nodeInfoMap = StaticConfigParameter.getNodeInfoByID(storageStrategy
				.get("SYNCFNODE"));
		if("1".equals(nodeInfoMap.get("NODEISCELL"))) {
			nodeInfoMap = StaticConfigParameter.getNodeInfoByID(nodeInfoMap.get("NODECELLID"));
		}
		return new SinoImageClient(nodeInfoMap.get("NODEIP"),
				nodeInfoMap.get("NODEHTTP"), 
				nodeInfoMap.get("NODESOCKET"), 
				LoadSinoConfig.getConfigBean().getTempDir());
	}
}
