/*
 * Sends one batch to the upstream node and records the outcome in the batch table, retrying at
 * both steps. Up to three send attempts are made, and one counts as a success only once the SYNCED
 * status is written. A failed write therefore leads to another attempt, which first asks the peer
 * whether it already holds the batch.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.service.impl.BatchDaoProxy;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.util.DateUtils;
import cn.net.dorrifen.util.MsgConstant;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 迁移批次图像，工具类
 */
public class BatchReMigrateTool {
	private static Logger _log = Logger.getLogger(BatchReMigrateTool.class);
	private static BatchDaoProxy batchDaoProxy = (BatchDaoProxy) SpringContextHelper.getBean("batchDaoProxy");

	
	public static void migrate(BatchInfo batch, String key, SinoImageClient client) {
		boolean migrated = false;
		long syncStart;
		long syncEnd;
		String batch_no = null;
		// A null or empty key is sent to the peer as "0", as MigrateBatchTool does.
		if(key == null || key.equals("")){
			key = "0";
		}
		
		// Worst case is three sends and nine status writes. Trace: the first addBatch throws, then
		// on i=1 the peer returns a number, which is used as batch_no without sending again.
		for (int i = 0; i < 3; i++) {
			syncStart = System.currentTimeMillis();
			try {
				//同步失败之后再次同步之前判断对端是否有此批次，如果对端有此批次则不再提交
				String ceBatchNo = null;
				if(i>0){
					ceBatchNo =  client.queryBatchByNo(batch.getIclsId(), batch.getBatchNo(), key);
				}
				if(StringUtils.hasText(ceBatchNo)){
					batch_no = ceBatchNo;
				}else{
					batch_no = client.addBatch(batch, key);
				}
			} catch (SinoImageException e) {
				e.printStackTrace();
				continue;
			}
			// syncStart is taken before any peer query, so on a retry the total time includes that
			// query.
			syncEnd = System.currentTimeMillis();
			// A null result from addBatch counts as a failure, and the next attempt is made.
			if (null != batch_no) {
				BatchInfo upBatch = new BatchInfo(batch.getIclsId());
				upBatch.setNodeNo(batch.getNodeNo());
				upBatch.setBatchNo(batch.getBatchNo());
				upBatch.setSyncState(MsgConstant.SYNCED);// 已同步
				upBatch.setSyncTime(DateUtils.getCurrentDateTime());
				upBatch.setSyncTotalTime(String.valueOf(syncEnd - syncStart));
				
				//更新失败后重试3次
				for( int n = 0; n < 3; n++ ){
					try{
						batchDaoProxy.updateBatch(upBatch);
						migrated = true;
						break;
					}catch(Exception e){
						e.printStackTrace();
						_log.error("影像类型[ "+upBatch.getIclsId()+" ]批次号[ "+upBatch.getBatchNo()+" ]重新提交同步操作成功，但更新批次状态失败，重试！");
					}
				}
			}
			if (migrated) {
				break;
			}
		}

		// Write failures here are only logged; after three of them the method returns with the
		// status unchanged.
		if (!migrated) {
			BatchInfo errorBatch = new BatchInfo(batch.getIclsId());
			errorBatch.setNodeNo(batch.getNodeNo());
			errorBatch.setBatchNo(batch.getBatchNo());
			errorBatch.setSyncState(MsgConstant.SYNCERROR);// 同步失败
			errorBatch.setSyncTime(DateUtils.getCurrentDateTime());
			
			//更新失败后重试3次
			for( int n = 0; n < 3; n++){
				try{
					batchDaoProxy.updateBatch(errorBatch);
					break;
				}catch(Exception e){
					e.printStackTrace();
					_log.error("影像类型[ "+errorBatch.getIclsId()+" ]批次号[ "+errorBatch.getBatchNo()+" ]重新提交同步操作失败，设置批次同步状态为失败出现异常，重试！");
				}
			}
		}
	}
}
