/*
 * Handles a manual sync request for a list of batch numbers. For each one it looks the batch up
 * for this node. A missing batch gets ERROR_NOT_EXIST and an already synced one gets SUCCESS_DONE,
 * both sent through ManualClient. Any other batch is queued through BatchProducerProxy.putPath
 * with a reply requested, so BatchConsumer sends the final result later.
 */
package cn.net.dorrifen.common.migrate;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.remoting.client.ManualClient;
import cn.net.dorrifen.service.impl.NativeBatchDaoProxy;
import cn.net.dorrifen.util.BatchNoUtil;
import cn.net.dorrifen.util.MsgConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ManualBatchMigrate implements Runnable {

	private static Logger _log = Logger.getLogger(ManualBatchMigrate.class);

	/**
	 * Looked up from the Spring context when the object is created, so the context must be ready
	 * before construction.
	 */
	private NativeBatchDaoProxy nativeBatchDaoProxy = SpringContextHelper
			.getBean(NativeBatchDaoProxy.class);
	private List<String> batchNos = new ArrayList<String>();

	/**
	 * The given list replaces the empty default; run iterates it in order.
	 */
	public ManualBatchMigrate(List<String> batchNos) {
		this.batchNos = batchNos;
	}

	@Override
	public void run() {
		// One try wraps the whole loop, so an exception on any batch stops the batches after it
		// and is only printed.
		try {
			for (String batchNo : this.batchNos) {
				//1获取批次号
				_log.debug(new StringBuilder("查询批次是否存在：【")
							.append(batchNo)
							.append("】").toString());
				String iclsId = BatchNoUtil.getIclsID(batchNo);
				// The query is limited to the current node's ID from StaticConfigParameter.
				String[] nodeId = new String[] { StaticConfigParameter.nodeID };
				BatchInfo batch = nativeBatchDaoProxy.queryBatchByNo(iclsId,
						batchNo, nodeId);
				//2如果不存在则直接调用ws返回不存在的消息；
				_log.debug("如果不存在则直接调用ws返回不存在的消息...");
				if (batch == null) {
					_log.info("当前缓存不存在该批次的数据，发送信息。");
					ManualClient.response(
							new StringBuilder(
									MsgConstant.ERROR_NOT_EXIST)
									.append(",").append(batchNo).toString());
					_log.info(new StringBuilder(
							MsgConstant.ERROR_NOT_EXIST).append(",")
							.append(batchNo).toString());
					continue;
				}
				//3存在时则判断是否已同步，如果以同步则直接返回已同步消息
				_log.debug("存在时则判断是否已同步，如果以同步则直接返回已同步消息");
				// A sync state of "1" counts as already synced; any other state, including null,
				// falls through to queueing.
				if ("1".equals(batch.getSyncState())) {
					_log.debug(new StringBuilder("该批次已同步成功。【").append(batchNo).append("】").toString());
					ManualClient.response(
							new StringBuilder(
									MsgConstant.SUCCESS_DONE).append(",")
									.append(batchNo).toString());
					_log.info(new StringBuilder(
							MsgConstant.SUCCESS_DONE).append(",")
							.append(batchNo).toString());
					continue;
				}
				//4如果未同步则添加到同步队列
				_log.debug("如果未同步则添加到同步队列");
				// true marks this batch so the consumer sends a success or failure reply when
				// migration finishes.
				BatchProducerProxy.putPath(batch, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
