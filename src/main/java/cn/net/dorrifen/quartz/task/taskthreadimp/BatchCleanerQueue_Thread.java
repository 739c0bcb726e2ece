/*
 * Repeatedly fetches batches awaiting cleanup for this node and image class from the batch DAO. It
 * runs a BatchCleanerThread for each batch on a fixed-size pool and waits for the round to finish
 * before fetching again; an empty result waits five minutes. stopTask clears the running flag and
 * then polls taskStop, which startTask clears while its loop is active and sets again when the
 * loop ends.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.quartz.task.ThreadTask;
import cn.net.dorrifen.quartz.threadpool.AnotherThreadPool;
import cn.net.dorrifen.storage.dao.impl.BatchDaoImpl;
import cn.net.dorrifen.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * <p>清理回滚批次队列</p>
 */
public class BatchCleanerQueue_Thread extends ThreadTask{
    Logger _log = Logger.getLogger(BatchCleanerQueue_Thread.class);
    volatile boolean running = true;
    /**
     * Starts true so a stopTask called before startTask has begun returns at once instead of
     * waiting.
     */
    volatile boolean taskStop = true;
    private BatchDaoImpl batchDao = (BatchDaoImpl)SpringContextHelper.getBean("batchDao");
    private Map<String,String> storageStrategy = null;
    String iclsId = "";
    @Override
    public void startTask() {
        int taskConcurrent = Integer.parseInt(getParameters().get("TASKCONCURRENT"));
        // Core and maximum size are both TASKCONCURRENT and the queue is unbounded, so extra
        // batches wait in the queue rather than being rejected.
        AnotherThreadPool threadPool = new AnotherThreadPool(taskConcurrent, taskConcurrent, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        checkParameters();
        iclsId=getParameters().get("ICLSID");
        String nodeId = StaticConfigParameter.nodeID;
        storageStrategy = StaticConfigParameter.getStorageStrategyByICLSID(iclsId);
        if (storageStrategy==null)
            throw new RuntimeException("当前节点不支持影像类型 ["+iclsId+"] ");
        String runParam = getParameters().get("RUNPARAMTERS");
        int rownum = Integer.parseInt(getParameters().get("QUEUELENGTH"));
        try {
            taskStop = false;
            List<BatchInfo> batchs=new ArrayList<BatchInfo>();
            while(running){
                batchs = batchDao.queryBachsBeCleaned(nodeId,iclsId,runParam,rownum);
                _log.info("待删除队列长度为 [ "+batchs.size()+" ]");
                if (batchs.size()==0){
                    // The running flag is checked again only after this sleep or after a finished
                    // round, so a stop can wait up to five minutes.
                    Thread.sleep(5*60*1000);
                    continue;
                }
                batchClean(threadPool, batchs);
            }
            taskStop = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // however the loop ended, stopTask may return, and the pool's threads end
            taskStop = true;
            threadPool.shutdown();
        }
    }

    @Override
    public boolean stopTask() {
        running=false;
        try {
            // Polls once a second until the loop in startTask has exited; running is volatile, so
            // that loop sees the cleared flag.
            while(!taskStop){
                Thread.sleep(1*1000);
            }
            _log.info("########stopTask########"+getParameters().get("ICLSID")+"###");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskStop;
    }
    
    private void batchClean(AnotherThreadPool threadPool,List<BatchInfo> batchInfoList){
    	threadPool.resetCompletedTaskCount();
        int taskCount=0;
        //	批量处理待删除影像。
        for(int i = 0; i < batchInfoList.size(); i++){
            threadPool.execute(new BatchCleanerThread(batchInfoList.get(i)));
            taskCount++;
        }
        // 判断线程池任务是否全部执行完成。
        while(true){
            // Compares the completed count with the number submitted in this round: 20 batches
            // give taskCount 20, and polling every 100 ms continues until the pool reports 20
            // done, which relies on the reset above starting the count afresh.
            if(threadPool.getCompletedTaskCount() == taskCount){
            	_log.info("threadPool.getCompletedTaskCount() == taskCount ?"+(threadPool.getCompletedTaskCount() == taskCount));
                break;
            }
            // 如果任务未全部执行完成则睡眠指定时间后再判断任务执行状态。
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } 
        }
    }
    /**
     * Throws for a missing parameter map or a missing ICLSID, RUNTYPE or RUNPARAMTERS value;
     * ThreadTask.run catches the exception and marks the task finished.
     */
    private void checkParameters(){
    	if(getParameters()==null) throw new RuntimeException("缺少任务运行时的参数,参数对象为空.");
    	if(!StringUtils.hasText(getParameters().get("ICLSID")))   throw new RuntimeException("缺少影像类型编号参数：RUNTYPE");
    	if(!StringUtils.hasLength(getParameters().get("RUNTYPE")))    throw new RuntimeException("缺少定时任务运行周期参数：RUNTYPE");
    	if(!StringUtils.hasLength(getParameters().get("RUNPARAMTERS")))   throw new RuntimeException("缺少定时任务运行条件参数：RUNPARAMTERS");
    }
}
