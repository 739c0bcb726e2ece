/*
 * Polls the batch DAO for batches of one image class that this node has not yet migrated, and
 * hands each batch to a fixed-size pool as a BatchMigrateThread. Each round waits until all of
 * that round's batches have finished before it queries again. startTask builds the pool and checks
 * the parameters. It refuses to run when this node has no storage strategy for the class, or when
 * this node is the class's sync parent. It then loops until stopTask clears running, and stopTask
 * waits on taskStop.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.quartz.task.ThreadTask;
import cn.net.dorrifen.quartz.threadpool.AnotherThreadPool;
import cn.net.dorrifen.service.impl.BatchDaoProxy;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.util.DateUtils;
import cn.net.dorrifen.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 循环查询未迁移的批次队列，并通过线程池并发迁移
 */
public class MigrateBatchsQueue_Thread extends ThreadTask {

    Logger _log = Logger.getLogger(MigrateBatchsQueue_Thread.class);

    /**
     * Set from ICLSID in startTask, then used to look up the storage strategy and in log and error
     * messages.
     */
    String iclsId = "";

    /**
     * Cleared by stopTask from another thread; volatile so the loop in startTask sees the change
     * at its next check.
     */
    volatile boolean running = true;

    /**
     * Starts true, is set false when startTask's loop begins and true again however it ends.
     * stopTask waits for it to become true.
     */
    volatile boolean taskStop = true;

    /**
     * Built by InitializeClient from the IP, HTTP and socket settings of the sync parent node, or
     * of that node's cell.
     */
    private SinoImageClient client = null;

    /**
     * Strategy map for the image class: SYNCFNODE names the node to sync from, and NODEICLSSTATE
     * "0" marks the class disabled here.
     */
    private Map<String, String> storageStrategy = null;

    String nodeId = StaticConfigParameter.nodeID;

    /**
     * Looked up in the Spring context when the object is constructed, so the context must already
     * be loaded by then.
     */
    private BatchDaoProxy batchDaoProxy = (BatchDaoProxy) SpringContextHelper.getBean("batchDaoProxy");

    @Override
    public void startTask() {
        // Parsed outside the try, so a missing or non-numeric TASKCONCURRENT leaves startTask with
        // an exception instead of reaching the handlers below.
        int taskConcurrent = Integer.parseInt(this.getParameters().get("TASKCONCURRENT"));
        // Core and maximum sizes are equal and the queue is unbounded: with TASKCONCURRENT 4 and
        // 10 batches, 4 run at once and 6 wait in the queue.
        AnotherThreadPool threadPool = new AnotherThreadPool(taskConcurrent, taskConcurrent, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        this.checkParameters();

        this.iclsId = this.getParameters().get("ICLSID");

        try {
            // Cleared before any check, so stopTask keeps waiting until the finally block sets it
            // again.
            this.taskStop = false;
            this.storageStrategy = StaticConfigParameter.getStorageStrategyByICLSID(this.iclsId);
            if (this.storageStrategy == null) {
                throw new RuntimeException("当前节点不支持影像类型 [" + this.iclsId + "] ");
            }

            // If the sync parent is this node, the class would sync from itself, so the job stops
            // here.
            if (StaticConfigParameter.nodeID.equals(this.storageStrategy.get("SYNCFNODE"))) {
                throw new RuntimeException("影像类型 [ " + this.iclsId + " ]同步的上级为当前节点时，不启用定时同步作业！");
            }

            String runParam = this.getParameters().get("RUNPARAMTERS");
            // QUEUELENGTH caps the rows fetched per round; a non-numeric value lands in the
            // NumberFormatException handler.
            int rownum = Integer.parseInt(this.getParameters().get("QUEUELENGTH"));
            List<BatchInfo> batchList = null;
            _log.info("++++[ " + this.iclsId + " ] 's migrate running !" + "++++");
            // migrate blocks until its round completes, so a stop request takes effect only
            // between rounds or after the idle sleep.
            while (this.running) {
                batchList = this.getBatchInfo(this.iclsId, rownum, runParam);
                _log.info("待迁移队列长度为 [ " + batchList.size() + " ]");

                if (batchList.size() == 0) {
                    // An interrupt during this sleep exits the loop through the
                    // InterruptedException handler.
                    Thread.sleep(60000L);
                } else {
                    this.migrate(threadPool, batchList);
                }
            }
            this.taskStop = true;

            return;
        } catch (NumberFormatException e) {
            // Each handler sleeps (10 s here, 60 s on interruption) before printing the trace, and
            // the loop is not resumed.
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
            this.taskStop = true;
            threadPool.shutdown();
        }

    }

    @Override
    public boolean stopTask() {
        // Polls taskStop every second after clearing running. It returns true once the loop has
        // exited; if the wait is interrupted, it returns whatever taskStop holds then.
        this.running = false;

        try {
            while (!this.taskStop) {
                Thread.sleep(1000L);
            }

            _log.info("########" + "stopTask########" + this.getParameters().get("ICLSID") + "###");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.taskStop;
    }

    private void migrate(AnotherThreadPool threadPool, List<BatchInfo> batchInfoList) {
        // Resetting the count makes the comparison below count only this round's submissions.
        threadPool.resetCompletedTaskCount();
        int taskCount = 0;
        for (int i = 0; i < batchInfoList.size(); i++) {
            threadPool.execute(new BatchMigrateThread(batchInfoList.get(i)));
            ++taskCount;
        }

        // Checks every 100 ms until completions equal submissions; for 5 batches it returns once
        // the count reaches 5. An interrupt is printed and waiting continues.
        while (true) {
            if (threadPool.getCompletedTaskCount() == taskCount) {
                _log.info("threadPool.getCompletedTaskCount() == taskCount ?" + (threadPool.getCompletedTaskCount() == taskCount));
                return;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private List<BatchInfo> getBatchInfo(String iclsId, int rownum, String runParam) {
        // The cutoff is now minus (RUNPARAMTERS × 1440 + 1) minutes; RUNPARAMTERS "1" gives 1441
        // minutes back. A non-numeric value throws NumberFormatException from Integer.valueOf.
        String times = DateUtils.getMinusDate2Sec(DateUtils.getNowDateTime14Str(),
                String.valueOf(Integer.valueOf(runParam) * 24 * 60 + 1), "min");
        return batchDaoProxy.queryUnMigeratedBatches(iclsId, this.nodeId, "0", "0", times, String.valueOf(rownum));
    }

    private void InitializeClient() throws SinoImageException {
        if ("0".equals(this.storageStrategy.get("NODEICLSSTATE"))) {
            throw new RuntimeException("当前节点影像类型 [" + this.iclsId + "] 已被禁用");
        } else {
            Map<String, String> nodeInfoMap = StaticConfigParameter.getNodeInfoByID(this.storageStrategy.get("SYNCFNODE"));
            // When the sync parent belongs to a cell, the client connects to the node named by
            // NODECELLID instead.
            if ("1".equals(nodeInfoMap.get("NODEISCELL"))) {
                nodeInfoMap = StaticConfigParameter.getNodeInfoByID(nodeInfoMap.get("NODECELLID"));
            }

            this.client = new SinoImageClient(nodeInfoMap.get("NODEIP"), nodeInfoMap.get("NODEHTTP"),
                    nodeInfoMap.get("NODESOCKET"), LoadSinoConfig.getConfigBean().getTempDir());
        }
    }

    /**
     * The checks run in order and the first one that fails throws; TASKCONCURRENT and QUEUELENGTH
     * are not checked here.
     */
    private void checkParameters() {
        if (this.getParameters() == null) {
            throw new RuntimeException("缺少任务运行时的参数,参数对象为空.");
        } else if (!StringUtils.hasText(this.getParameters().get("ICLSID"))) {
            throw new RuntimeException("缺少影像类型编号参数：ICLSID");
        } else if (!StringUtils.hasLength(this.getParameters().get("RUNTYPE"))) {
            throw new RuntimeException("缺少定时任务运行周期参数：RUNTYPE");
        } else if (!StringUtils.hasLength(this.getParameters().get("RUNPARAMTERS"))) {
            throw new RuntimeException("缺少定时任务运行条件参数：RUNPARAMTERS");
        }
    }
}
