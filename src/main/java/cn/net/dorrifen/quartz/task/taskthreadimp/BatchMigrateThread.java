/*
 * Migrates one batch to the node named by its image class's storage strategy. The constructor
 * resolves that node, following NODECELLID when the node is marked as a cluster member, and builds
 * the client from its IP, HTTP and socket settings. run reloads the batch for this node and passes
 * it with the class's ICLSKEY to MigrateBatchTool.migrate.
 */
package cn.net.dorrifen.quartz.task.taskthreadimp;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.service.impl.NativeBatchDaoProxy;
import cn.net.dorrifen.transport.SinoImageClient;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>单个批次迁移任务处理类</p>
 */
public class BatchMigrateThread implements Runnable{

	Logger _log = Logger.getLogger(BatchMigrateThread.class);
    SinoImageClient client = null;
	BatchInfo batch = null; 
	String nodeId = StaticConfigParameter.nodeID;
	private NativeBatchDaoProxy nativeBatchDaoProxy = SpringContextHelper.getBean(NativeBatchDaoProxy.class);

	public BatchMigrateThread(BatchInfo batch){
		// The client is built from the argument before batch is assigned, so a disabled image
		// class throws here and no task object is created.
		InitializeClient(batch.getIclsId());
		this.batch = batch;
	}

	@Override
	public void run() {
	    String key = StaticConfigParameter.getImgClsByID(batch.getIclsId()).getPropertyByKey("ICLSKEY");
        String[] nodeId = new String[1];
        nodeId[0] = StaticConfigParameter.nodeID;
        // The reloaded batch replaces the one given to the constructor; the lookup is limited to
        // this node through a one-element node id array.
        batch = nativeBatchDaoProxy.queryBatchByNo(batch.getIclsId(), batch.getBatchNo(), nodeId);
	    MigrateBatchTool.migrate(batch, key, client);
	}
    
    /**
     * 初始化客户端对象。
     * @param iclsId
     * @throws SinoImageException 
     */
    private void InitializeClient(String iclsId) throws SinoImageException{
        if (iclsId==null || iclsId.equals("")) throw new SinoImageException("数据错误","影像类型信息为空。");
        Map<String,String> storageStrategy= StaticConfigParameter.getStorageStrategyByICLSID(iclsId);
        // An NODEICLSSTATE of "0" marks the image class as disabled on this node.
        if("0".equals(storageStrategy.get("NODEICLSSTATE")))
            throw new RuntimeException("当前节点影像类型 ["+iclsId+"] 已被禁用");
        Map<String,String> nodeInfoMap = StaticConfigParameter.getNodeInfoByID(storageStrategy.get("SYNCFNODE"));
        if("1".equals(nodeInfoMap.get("NODEISCELL"))) {// 该节点是集群节点
        	nodeInfoMap = StaticConfigParameter.getNodeInfoByID(nodeInfoMap.get("NODECELLID"));
        }
        // 初始化客户端对象。
         client = new SinoImageClient(nodeInfoMap.get("NODEIP"), nodeInfoMap.get("NODEHTTP"), nodeInfoMap.get("NODESOCKET"),
                LoadSinoConfig.getConfigBean().getTempDir());
    }
}
