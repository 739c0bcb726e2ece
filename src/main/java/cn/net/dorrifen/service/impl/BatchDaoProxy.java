/*
 * Sends each batch, image and breakpoint data operation either to the local DAO or to a remote
 * data service. The choice is made on each call from the NODEDB entry of the current node's
 * configuration: only the text "1" selects nativeBatchDaoProxy, and any other value, or a missing
 * key, selects the web-service client. On the remote path a method builds a request body, either
 * an object serialised by ConversionTools or positional fields joined by IWSClient.SPLITOR, and
 * sends it with an operation code to the configured DAO URL. It then splits the reply on SPLITOR,
 * expecting the success marker first and any payload second, and any other reply becomes a
 * SinoImageException.
 */
package cn.net.dorrifen.service.impl;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.remoting.client.IWSClient;
import cn.net.dorrifen.remoting.common.ConversionTools;
import cn.net.dorrifen.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 此处作了一种对Dao层的访问代理，根据当前节点配置判断，是调用本地数据库dao(NativeBatchDaoProxy)进行访问还是利用webService去调用接口访问远程服务
 */
public class BatchDaoProxy{

	/**
	 * Local DAO used when NODEDB is "1"; it must be injected through the setter before any call
	 * takes the local branch.
	 */
	private NativeBatchDaoProxy nativeBatchDaoProxy;
	
	/**
	 * Web-service client used on the remote branch; it must be set through setWsclient before a
	 * node without a local database makes any call.
	 */
	private IWSClient wsclient;
	
	public NativeBatchDaoProxy getNativeBatchDaoProxy() {
		return nativeBatchDaoProxy;
	}



	public void setNativeBatchDaoProxy(NativeBatchDaoProxy nativeBatchDaoProxy) {
		this.nativeBatchDaoProxy = nativeBatchDaoProxy;
	}
	
	private static Logger log = Logger.getLogger(BatchDaoProxy.class);

	public void insertBatch(BatchInfo batch) {
		// The node setting is looked up on every call rather than cached here, so each call
		// follows whatever getCurrentNodeInfo returns at that moment; "1".equals also keeps a null
		// NODEDB on the remote branch.
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");	//本地数据库，1：本地数据库  远程数据库：其他
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			nativeBatchDaoProxy.insertBatch(batch);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			String content = ConversionTools.serializer(batch);
			// The whole BatchInfo travels as one ConversionTools-serialised string under the
			// DB_ADD_BATCH operation code.
			String res = wsclient.serviceConnect(url, IWSClient.DB_ADD_BATCH, content);
			// String.split treats SPLITOR as a regular expression and drops trailing empty pieces,
			// so a reply that is only the success marker gives a one-element array.
			String[] ress = res.split(IWSClient.SPLITOR);
			// An insert needs only the marker in the first piece; anything after it is ignored.
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				return;
			}
			// When the reply splits into exactly two pieces, the second is used as the error text;
			// with one piece, or three or more, the raw reply is quoted whole in the message.
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : res));
		}
	}

	public void updateBatch(BatchInfo batch) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			nativeBatchDaoProxy.updateBatch(batch);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			String content = ConversionTools.serializer(batch);
			// The reply is handled the same way as in insertBatch, with DB_UPDATE_BATCH as the
			// operation code.
			String res = wsclient.serviceConnect(url, IWSClient.DB_UPDATE_BATCH, content);
			String[] ress = res.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				return;
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : res));
		}
	}

	public void deleteBatchByNo(String imgClassID, String batchNo) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		// The broCells array is fetched for both branches: the local DAO receives it as is, and
		// the remote request carries it as a comma-delimited last field.
		String[] broCells = StaticConfigParameter.getBroCells();
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			nativeBatchDaoProxy.deleteBatchByNo(imgClassID, batchNo, broCells);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//批次号<<::>>影像类型编号(可能为空)<<::>>协助单元号s
			String content = batchNo+IWSClient.SPLITOR+
						imgClassID+IWSClient.SPLITOR+
						StringUtils.arrayToDelimitedString(broCells, ",");
			// The body is batchNo, imgClassID, then the comma-joined broCells, separated by
			// SPLITOR; a null imgClassID is concatenated as the text null.
			String res = wsclient.serviceConnect(url, IWSClient.DB_DELETE_BATCH, content);
			String[] ress = res.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				return;
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : res));
		}
	}

	public BatchInfo findBatchIndexByNo(String imgClassID, String batchNo) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		String[] broCells = StaticConfigParameter.getBroCells();
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.findBatchIndexByNo(imgClassID, batchNo, broCells);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			BatchInfo batch = null;
			//影像类型<<::>>批次号<<::>>协助单元号s
			String content = imgClassID+IWSClient.SPLITOR+
					batchNo+IWSClient.SPLITOR+
					StringUtils.arrayToDelimitedString(broCells, ",");
			// Here the image class comes first and the batch number second, the reverse of
			// queryBatchByNo and deleteBatchByNo, under the DB_QUERY_BATCH_INDEX code.
			String result = wsclient.serviceConnect(url, IWSClient.DB_QUERY_BATCH_INDEX, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				// On success the second piece is deserialised back into a BatchInfo.
				batch = (BatchInfo) ConversionTools.deserializer(ress[1]);
				return batch;
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public BatchInfo queryBatchByNo(String imgClassID, String batchNo) {
		Map<String, String> nodeInfo = StaticConfigParameter.getCurrentNodeInfo();
		String localDB = nodeInfo.get("NODEDB");
		String[] broCells = StaticConfigParameter.getBroCells();
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.queryBatchByNo(imgClassID, batchNo, broCells);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//batchNo<<::>>imgClassID<<::>>broCells(受协助单元 )
			String content = batchNo+IWSClient.SPLITOR+
					imgClassID+IWSClient.SPLITOR+
					StringUtils.arrayToDelimitedString(broCells, ",");
			// The assembled positional request is logged at debug level before sending, so the
			// exact fields passed to DB_QUERYIMG can be checked.
			log.debug("查询参数为：【" + content +"】");
			String result = wsclient.serviceConnect(url, IWSClient.DB_QUERYIMG, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				return (BatchInfo) ConversionTools.deserializer(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public void insertBps(List<BreakpointInfo> bps) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			nativeBatchDaoProxy.insertBps(bps);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			// The whole breakpoint list is serialised as one object and sent in a single
			// DB_ADD_BREAK request.
			String content = ConversionTools.serializer(bps);
			String result = wsclient.serviceConnect(url, IWSClient.DB_ADD_BREAK, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				return;
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}


	public int deleteBps(String batchNo, String nodeNo) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.deleteBps(batchNo,nodeNo);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//batchNo<<::>>nodeNo
			String content = batchNo+IWSClient.SPLITOR+
					nodeNo;
			// The body is batchNo and nodeNo joined by SPLITOR, with no broCells field, unlike the
			// batch queries.
			String result = wsclient.serviceConnect(url, IWSClient.DB_DEL_BREAK, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				// The second piece is the count as decimal text; Integer.valueOf throws
				// NumberFormatException if it is not numeric, and the result is unboxed to int.
				return Integer.valueOf(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public Map<String, BreakpointInfo> findBpByBatchNo(String batchNo,String nodeNo) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.findBpByBatchNo(batchNo,nodeNo);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			// 断点查询条件(批次号、节点号)
			BreakpointInfo query = new BreakpointInfo();
			query.setBatchNo(batchNo);
			query.setNodeNo(nodeNo);
			String content = ConversionTools.serializer(query);
			String result = wsclient.serviceConnect(url, IWSClient.DB_QUY_BREAK, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			// This check, like those of the later queries, needs at least two pieces, so a bare
			// success marker counts as failure and the whole reply is quoted in the exception.
			if (ress.length > 1 && IWSClient.SUCCESS.equals(ress[0])) {
				return (Map<String, BreakpointInfo>)ConversionTools.deserializer(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public List<BatchInfo> queryBatch(BatchInfo batchInfo) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.queryBatch(batchInfo);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			// The BatchInfo passed in is the query criteria and is serialised whole for
			// DB_QUERY_BATCH; the reply payload becomes a list of batches.
			String content = ConversionTools.serializer(batchInfo);
			String result = wsclient.serviceConnect(url, IWSClient.DB_QUERY_BATCH, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 1 && IWSClient.SUCCESS.equals(ress[0])) {
				return (List<BatchInfo>)ConversionTools.deserializer(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public String batchCount(String nodeId, String iclsId) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.batchCount(nodeId, iclsId);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//nodeId<<::>>iclsId
			String content = nodeId+IWSClient.SPLITOR+
					iclsId;
			// The body is nodeId then iclsId; the count comes back as text in the second piece and
			// is returned without parsing.
			String result = wsclient.serviceConnect(url, IWSClient.DB_BATCHCOUNT, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 1 && IWSClient.SUCCESS.equals(ress[0])) {
				return ress[1];
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public BatchInfo queryImageBySeq(String imgClassID, String batchNo, String imgSeq, boolean toUrl) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		String[] broCells = StaticConfigParameter.getBroCells();
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.queryImageBySeq(imgClassID, batchNo, imgSeq, toUrl, broCells);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//batchNo<<::>>imgClassID<<::>>imgSeq<<::>>toUrl<<::>>broCells(受协助单元 )
			String content = batchNo+IWSClient.SPLITOR+
					imgClassID+IWSClient.SPLITOR+
					imgSeq+IWSClient.SPLITOR+
					(toUrl?1:0) +IWSClient.SPLITOR+
					StringUtils.arrayToDelimitedString(broCells, ",");
			// Five positional fields: batchNo, imgClassID, imgSeq, toUrl encoded as 1 for true and
			// 0 for false, then the comma-joined broCells. For example, sequence 3 with toUrl true
			// puts 3 and then 1 in the third and fourth fields.
			String result = wsclient.serviceConnect(url, IWSClient.DB_QUERY_S_IMAGE, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 1 && IWSClient.SUCCESS.equals(ress[0])) {
				return (BatchInfo)ConversionTools.deserializer(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public void createTables(List<String> sqls) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		StaticConfigParameter.getBroCells();
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			nativeBatchDaoProxy.createTables(sqls);	
		}else{
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//建表语句
			String content = ConversionTools.serializer(sqls);
			// The list of table-creation SQL statements is serialised as one object under
			// DB_CREATE_TABLE; success needs only the marker.
			String result = wsclient.serviceConnect(url, IWSClient.DB_CREATE_TABLE, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 0 && IWSClient.SUCCESS.equals(ress[0])) {
				return;
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
		
		
	}

	public List<String> selectTablesCreated(String iclsid) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		StaticConfigParameter.getBroCells();
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			return nativeBatchDaoProxy.selectTablesCreated(iclsid);	
		}else{
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//传入影像类型
			String content = iclsid;
			// The image class id alone forms the body; the reply payload deserialises to a list of
			// table names as strings.
			String result = wsclient.serviceConnect(url, IWSClient.DB_Q_T_CREATED, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 1 && IWSClient.SUCCESS.equals(ress[0])) {
				return (List<String>) ConversionTools.deserializer(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
		
		
	
	}

	public List<BatchInfo> queryUnMigeratedBatches(String iclsId, String nodeId, String sourceType, String synceState,
			String createTime, String rownum) {
		String localDB = StaticConfigParameter.getCurrentNodeInfo().get("NODEDB");
		if ("1".equals(localDB)) {
			log.debug("本地数据库，调用Dao...");
			// Locally the call maps onto queryForMigerate with the same six arguments in the same
			// order.
			return nativeBatchDaoProxy.queryForMigerate(iclsId,nodeId,sourceType,synceState,createTime,rownum);
		} else {
			log.debug("远程数据库，调用WebService...");
			String url = StaticConfigParameter.getDaoUrl();
			//iclsId<<::>>nodeId<<::>>sourceType<<::>>synceState<<::>>createTime<<::>>rownum
			String content = iclsId+IWSClient.SPLITOR+
					nodeId+IWSClient.SPLITOR+
					sourceType+IWSClient.SPLITOR+
					synceState+IWSClient.SPLITOR+
					createTime+IWSClient.SPLITOR+
					rownum;
			// The six filters are sent by position in parameter order, each concatenated as is, so
			// a null filter arrives as the text null and rownum travels as text.
			String result = wsclient.serviceConnect(url, IWSClient.DB_Q_UNMIAGERATED, content);
			String[] ress = result.split(IWSClient.SPLITOR);
			if (ress.length > 1 && IWSClient.SUCCESS.equals(ress[0])) {
				return (List<BatchInfo>) ConversionTools.deserializer(ress[1]);
			}
			throw new SinoImageException("","调用远程数据库发生异常:" + (ress.length == 2 ? ress[1] : result));
		}
	}

	public IWSClient getWsclient() {
		return wsclient;
	}



	/**
	 * The field is read on each remote call, so a newly set client is used from the next call on.
	 */
	public void setWsclient(IWSClient wsclient) {
		this.wsclient = wsclient;
	}

}
