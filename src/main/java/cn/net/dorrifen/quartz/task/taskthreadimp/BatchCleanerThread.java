/*
 * Removes one batch: deletes its folder on disk, then runs DELETE statements against the tables
 * whose names start with the batch's upper-cased image class id.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.storage.dao.impl.BatchDaoImpl;
import cn.net.dorrifen.storage.io.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>清理回滚批次</p>
 */
public class BatchCleanerThread implements Runnable {
    Logger _log = Logger.getLogger(BatchMigrateThread.class);
    BatchInfo batch = null;  
    private BatchDaoImpl batchDao = (BatchDaoImpl)SpringContextHelper.getBean("batchDao");

	/**
	 * 创建一个处理批次删除的类
	 * @param batch	要删除的批次对象
	 */
	public BatchCleanerThread(BatchInfo batch){ 
		this.batch = batch; 
	}
	@Override
	public void run() {
        List<String> sqls = new ArrayList<String>();
        boolean deleted=false;
        List<String> batchSql = getDelSqlsWithBatch(batch.getIclsId().toUpperCase(), batch.getBatchNo());
        sqls.addAll(batchSql);
        try {
            FileUtil.DeleteFolder(batch.getBatchPath());
            // deleted is set only once the folder is gone, so rows are removed after the files; if
            // DeleteFolder throws, the statements run three times below, and if the SQL throws
            // after a successful folder delete nothing is retried.
            deleted=true;
            batchDao.excuteDelSql(sqls);
            _log.info("删除文件！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!deleted){
            for (int n=0;n<3;n++){
                batchDao.excuteDelSql(sqls);
            }
        }else return;
	}
	/**
	 * 根据批次的相关对象生成相应的删除语句.
	 * @return
	 */
	public List<String> getDelSqlsWithBatch(String imgType,String batchNo){
		// 转义单引号，避免批次号破坏SQL字面量
		String safeBatchNo = batchNo == null ? null : batchNo.replace("'", "''");
		List<String> sqls = new ArrayList<String>();
		// Image metadata is deleted first because its subquery selects image numbers from the
		// IMAGE table, which is therefore cleared last.
		sqls.add("DELETE FROM  "+imgType+"_IMAGE_METADATA WHERE  img_no IN ( SELECT IMG_NO FROM " +imgType+"_IMAGE WHERE batch_no = '"+safeBatchNo+"')");
		sqls.add("DELETE FROM  "+imgType+"_BATCH_METADATA WHERE  batch_no = '"+safeBatchNo+"'");
		sqls.add("DELETE FROM  "+imgType+"_BATCH WHERE  batch_no = '"+safeBatchNo+"'");
		sqls.add("DELETE FROM  "+imgType+"_IMAGE WHERE  batch_no = '"+safeBatchNo+"'");
		return sqls;
	}
	 
}
