/*
 * Sends one batch upstream and writes its sync state in the same steps as BatchReMigrateTool: up
 * to three send attempts, re-asking the peer before each retry, and up to three writes of SYNCED
 * or SYNCERROR. It also copies the batch's image count into both status writes and logs failures
 * with their exception.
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
public class MigrateBatchTool {
	private static Logger _log = Logger.getLogger(MigrateBatchTool.class);
	private static BatchDaoProxy batchDaoProxy = (BatchDaoProxy) SpringContextHelper.getBean("batchDaoProxy");

	
	public static void migrate(BatchInfo batch, String key, SinoImageClient client) {
		boolean migrated = false;
		long syncStart;
		long syncEnd;
		String returnStr = null;
		if(key == null || key.equals("")){
			key = "0";
		}
		// An attempt that throws SinoImageException skips the status write, and the third such
		// failure falls through to the error write.
		for (int i = 0; i < 3; i++) {
			syncStart = System.currentTimeMillis();
			try {
				//同步失败之后再次同步之前判断对端是否有此批次，如果对端有此批次则不再提交
				String ceBatchNo = null;
				if(i>0){
					ceBatchNo =  client.queryBatchByNo(batch.getIclsId(), batch.getBatchNo(), key);
				}
				// Any non-blank number from the peer means the batch already arrived, so it is not
				// sent again.
				if(StringUtils.hasText(ceBatchNo)){
					returnStr = ceBatchNo;
				}else{
					returnStr = client.addBatch(batch, key);
				}
			} catch (SinoImageException e) {
				_log.warn("提交批次异常：",e);
				continue;
			}
			syncEnd = System.currentTimeMillis();
			if (null != returnStr) {
				BatchInfo upBatch = new BatchInfo(batch.getIclsId());
				upBatch.setNodeNo(batch.getNodeNo());
				upBatch.setBatchNo(batch.getBatchNo());
				upBatch.setSyncState(MsgConstant.SYNCED);// 已同步
				upBatch.setSyncTime(DateUtils.getCurrentDateTime());
				upBatch.setSyncTotalTime(String.valueOf(syncEnd - syncStart));
				// The image count comes from the passed batch and is copied unchanged into the
				// row.
				upBatch.setImgAmount(batch.getImgAmount());
				
				//更新失败后重试3次
				for( int n = 0; n < 3; n++ ){
					try{
						batchDaoProxy.updateBatch(upBatch);
						// Set only after the write succeeds; if all three writes fail, the outer
						// loop tries again.
						migrated = true;
						break;
					}catch(Exception e){
						_log.error("影像类型[ "+upBatch.getIclsId()+" ]批次号[ "+upBatch.getBatchNo()+" ]同步成功，但更新批次状态失败，重试！",e);
					}
				}
			}
			if (migrated) {
				break;
			}
		}

		if (!migrated) {
			BatchInfo errorBatch = new BatchInfo(batch.getIclsId());
			errorBatch.setNodeNo(batch.getNodeNo());
			errorBatch.setBatchNo(batch.getBatchNo());
			errorBatch.setSyncState(MsgConstant.SYNCERROR);// 同步失败
			errorBatch.setSyncTime(DateUtils.getCurrentDateTime());
			errorBatch.setImgAmount(batch.getImgAmount());
			//更新失败后重试3次
			for( int n = 0; n < 3; n++){
				try{
					batchDaoProxy.updateBatch(errorBatch);
					break;
				}catch(Exception e){
					_log.error("影像类型[ "+errorBatch.getIclsId()+" ]批次号[ "+errorBatch.getBatchNo()+" ]同步失败，设置批次同步状态为失败出现异常，重试！",e);
				}
			}
		}
	}
}
