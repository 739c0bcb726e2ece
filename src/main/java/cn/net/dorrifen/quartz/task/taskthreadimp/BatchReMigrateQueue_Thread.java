/*
 * Runs a long-lived job that re-sends batches of one image class whose sync to the upstream node
 * failed. startTask validates the parameters and the class's storage strategy, then loops:
 * getBatchInfo reads this node's failed batches, and migrate hands each one to a
 * BatchReMigrateThread on a fixed-size pool and waits for the whole round before the next query.
 * stopTask clears running and polls taskStop, which startTask sets false on entry and back to true
 * when it leaves. InitializeClient reads storageStrategy to pick the upstream node, so it must run
 * after that field is set.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.quartz.task.ThreadTask;
import cn.net.dorrifen.quartz.threadpool.AnotherThreadPool;
import cn.net.dorrifen.storage.dao.impl.BatchDaoImpl;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.util.DateUtils;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BatchReMigrateQueue_Thread extends ThreadTask{
	Logger _log = Logger.getLogger(BatchReMigrateQueue_Thread.class);
	String iclsId = "";
	/**
	 * Cleared by stopTask on another thread; volatile so the loop in startTask sees the change on
	 * its next pass.
	 */
	volatile boolean running = true;
	/**
	 * Starts true so stopTask returns at once if startTask never began its loop.
	 */
	volatile boolean taskStop = true;
	private SinoImageClient client = null;
	/**
	 * Storage strategy of iclsId, set in startTask and read by every InitializeClient call.
	 */
	private Map<String, String> storageStrategy = null;
	
	String nodeId = StaticConfigParameter.nodeID;
	private BatchDaoImpl batchDao;
	public BatchReMigrateQueue_Thread(){
		batchDao = (BatchDaoImpl)SpringContextHelper.getBean("batchDao");
	}
	@Override
	public void startTask() {
		int taskConcurrent = Integer.parseInt(this.getParameters().get("TASKCONCURRENT"));		
		// Core and maximum size are both TASKCONCURRENT and the queue is unbounded, so with
		// TASKCONCURRENT 4 and 10 batches, 4 run and 6 wait.
		AnotherThreadPool threadPool = new AnotherThreadPool(taskConcurrent, taskConcurrent, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		String runParam = null;
		
		checkParameters();
		
		iclsId = getParameters().get("ICLSID");
		try {			
			taskStop = false;
			storageStrategy = StaticConfigParameter.getStorageStrategyByICLSID(iclsId);
			if(storageStrategy == null){
				throw new RuntimeException("当前节点不支持影像类型 ["+iclsId+"] " );
			}
			// A node that is itself the upstream of this class has nowhere to send to, so the job
			// refuses to start.
			if(StaticConfigParameter.nodeID.equals(storageStrategy.get("SYNCFNODE"))){
				throw new RuntimeException("影像类型 [ "
						+iclsId
						+" ]同步的上级为当前节点时，不启用定时同步作业！"
				);
			}
			InitializeClient();
			runParam = getParameters().get("RUNPARAMTERS");
			// Because the SQL uses rownum < ?, a QUEUELENGTH of 50 fetches at most 49 batches per
			// round.
			int rownum = Integer.parseInt(getParameters().get("QUEUELENGTH"));
			
			List<BatchInfo> batchList = null;
		
			_log.info("++++[ " + iclsId + " ] 's migrate running !++++");
			
			while (running) {
				batchList = getBatchInfo(iclsId, rownum, runParam);
				_log.info("待迁移队列长度为 [ " + batchList.size() + " ]");
				if (batchList.size() == 0) {
					// With an empty queue it waits 5 minutes (300000 ms) before asking again, so
					// stopTask may wait that long for taskStop.
					Thread.sleep(300000);
					continue;
				}
				migrate(threadPool, batchList);
			}

			taskStop = true;
			return;
		} catch (NumberFormatException e) {
			try {
				Thread.sleep(10000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (SinoImageException e) {
			try {
				Thread.sleep(10000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (InterruptedException e) {
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			// however the loop ended, stopTask may return, and the pool's threads end
			taskStop = true;
			threadPool.shutdown();
		}
	}
	@Override
	public boolean stopTask() {
		// stopTask blocks, polling once a second, until startTask has left its loop.
		running = false;
		try {
			while(!taskStop){
				Thread.sleep(1000);
			}
			_log.info("########stopTask########"+getParameters().get("ICLSID")+"###");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskStop;
	}
	
	private void migrate(AnotherThreadPool threadPool,
			List<BatchInfo> batchInfoList) {
		AnotherThreadPool pool = threadPool;
		// The wait loop below compares the completed count with this round's taskCount, so the
		// count is reset first.
		pool.resetCompletedTaskCount();
		int taskCount = 0;
		for ( int i = 0; i < batchInfoList.size() ; i++ ) {
			// the pool threads of a round run at once: one client per batch
			InitializeClient();
			pool.execute(new BatchReMigrateThread(batchInfoList.get(i), client));
			taskCount++;
		}
		// Polls every 100 ms until every task of the round is done; the batches keep the failed
		// state until BatchReMigrateTool updates them, so querying before the round ends could
		// queue the same batch twice.
		while ( true ) {
			if( pool.getCompletedTaskCount() == taskCount ){
				_log.info("threadPool.getCompletedTaskCount() == taskCount ?"
						+(pool.getCompletedTaskCount() == taskCount));
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private List<BatchInfo> getBatchInfo(String iclsId, int rownum, String runParam){
		List<BatchInfo> reBatchList = new ArrayList<BatchInfo>();
		// 获取影像类型下待提交批次列表
		String times = DateUtils.getMinusDate2Sec(
				DateUtils.getNowDateTime14Str(), String
						.valueOf((Integer.valueOf(runParam) * 24 * 60 + 1)),
				"min");
		
		// Bound in order to the placeholders: this node, source_type 0, the failed sync state, the
		// cut-off and the row cap.
		Object[] params = new Object[]{nodeId, 0, MsgConstant.SYNCERROR, times, rownum};
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select batch_no,node_no,source_type,img_type,teller_no,create_time,last_modtime,source_ip,state,sync_state,sync_type,");
		// The table name is ICLSID followed by _batch, one table per image class.
		sqlBuffer.append("sync_time,sync_total_time,img_amount,serial_number,spares_one,batch_folder from ").append(iclsId).append("_batch where 1=1 ");
		sqlBuffer.append("and node_no = ? ");
		sqlBuffer.append("and source_Type = ? ");
		sqlBuffer.append("and sync_State = ? ");
		sqlBuffer.append("and create_Time <= ? ");
		sqlBuffer.append("and rownum < ? ");
		sqlBuffer.append("order by create_Time");
		
		_log.debug("migration thread query Batch list by sql ["
				+ sqlBuffer.toString() + " ]");
		reBatchList = batchDao.query(sqlBuffer.toString(), params);
		return reBatchList;
	}
	
	private void InitializeClient() throws SinoImageException {
		// NODEICLSSTATE "0" marks the class disabled on this node, and no client is built.
		if ("0".equals(storageStrategy.get("NODEICLSSTATE"))) {
			throw new RuntimeException("当前节点影像类型 [" + iclsId + "] 已被禁用");
		}

		Map<String, String> nodeInfoMap = StaticConfigParameter
				.getNodeInfoByID(storageStrategy.get("SYNCFNODE"));
		// When the upstream node is flagged as a cell, the client connects to the node named by
		// its NODECELLID instead.
		if ("1".equals(nodeInfoMap.get("NODEISCELL"))) {
			nodeInfoMap = StaticConfigParameter
					.getNodeInfoByID(nodeInfoMap.get("NODECELLID"));
		}

		// Overwrites the shared client field; migrate reads it right after each call.
		client = new SinoImageClient(nodeInfoMap.get("NODEIP"), nodeInfoMap
				.get("NODEHTTP"), nodeInfoMap.get("NODESOCKET"),
				LoadSinoConfig.getConfigBean().getTempDir());
	}
	
	/**
	 * ICLSID must hold non-blank text, while RUNTYPE and RUNPARAMTERS need only be non-empty;
	 * checking stops at the first missing value.
	 */
	private void checkParameters(){
		if(getParameters() == null){
			throw new RuntimeException("缺少任务运行时的参数,参数对象为空.");
		}else if(!StringUtils.hasText(getParameters().get("ICLSID"))){
			throw new RuntimeException("缺少影像类型编号参数：ICLSID");
		}else if(!StringUtils.hasLength(getParameters().get("RUNTYPE"))){
			throw new RuntimeException("缺少定时任务运行周期参数：RUNTYPE");
		}else if(!StringUtils.hasLength(getParameters().get("RUNPARAMTERS"))){
			throw new RuntimeException("缺少定时任务运行条件参数：RUNPARAMTERS");
		}
	}
}
