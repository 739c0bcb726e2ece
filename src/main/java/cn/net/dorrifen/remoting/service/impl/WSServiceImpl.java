/*
 * Exposes a JAX-WS web service whose operations mostly take a String array, unpack its first
 * element or each element, and pass the work to one of five injected services for cached batch
 * data, reports, console sync, component updates and cache logs. Most replies are built in a
 * StringBuffer as a SUCCESS or FALSE marker inherited from IWSService, the IWSClient separator,
 * and a payload. The payload is either a service result string or an object turned into a string
 * by ConversionTools. Most operations catch service exceptions and return them as FALSE replies
 * instead of throwing. The services are set through setters, so each must be set before any
 * operation that uses it runs.
 */
package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.common.migrate.ManualBatchMigrate;
import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.domain.FileHandler;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.remoting.client.IWSClient;
import cn.net.dorrifen.remoting.common.ConversionTools;
import cn.net.dorrifen.remoting.service.ICacheDataService;
import cn.net.dorrifen.remoting.service.ICacheLogService;
import cn.net.dorrifen.remoting.service.ICacheReportService;
import cn.net.dorrifen.remoting.service.IComponentUpdateService;
import cn.net.dorrifen.remoting.service.ISyncConsoleService;
import cn.net.dorrifen.remoting.service.IWSService;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * 
 * WebService服务端
 * 
 *
 */
@WebService(endpointInterface = "cn.net.dorrifen.remoting.service.IWSService", serviceName = "wservice")
public class WSServiceImpl implements IWSService {

	private static Logger _log = Logger.getLogger(WSServiceImpl.class);
	
	/**
	 * Data service behind every db_ operation. It stays null until setCacheDataService is called,
	 * like the other four service fields.
	 */
	ICacheDataService cacheDataService;

	ICacheReportService cacheReportService;

	ISyncConsoleService syncConsoleService;
	
	IComponentUpdateService componentUpdateService;
	
	ICacheLogService cacheLogService;

	/**
	 * Setter injection for the services. No constructor takes them, so a container or caller must
	 * call these before requests arrive.
	 */
	public void setCacheLogService(ICacheLogService cacheLogService) {
		this.cacheLogService = cacheLogService;
	}

	public void setComponentUpdateService(IComponentUpdateService componentUpdateService) {
		this.componentUpdateService = componentUpdateService;
	}

	public void setCacheDataService(ICacheDataService cacheDataService) {
		this.cacheDataService = cacheDataService;
	}

	public void setCacheReportService(ICacheReportService cacheReportService) {
		this.cacheReportService = cacheReportService;
	}

	public void setSyncConsoleService(ISyncConsoleService syncConsoleService) {
		this.syncConsoleService = syncConsoleService;
	}

	/**
	 * Reply text used when the request array is empty, and by db_delete when the segment count is
	 * wrong.
	 */
	private static final String errormsg = "WebService远程调用服务端获取请求参数为空";

	/**
	 * Passes the whole array to the data service without the empty-array check the other db_
	 * operations make. A SinoImageException becomes a FALSE reply carrying its message.
	 */
	@Override
	public String db_oper(String[] content) {
		StringBuffer result = new StringBuffer();
		try {
			String str = cacheDataService.db_oper(content);
			buildReSuccessStr(result,str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.buildMessage();
			e.getCause();
		}
		return result.toString();
	}

	/**
	 * Deserializes the first element into a BatchInfo, adds it, and wraps the service's result
	 * string as a SUCCESS reply. Elements after the first are ignored.
	 */
	@Override
	public String db_add(String[] content) {

		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				BatchInfo batch = (BatchInfo) ConversionTools
						.deserializer(content[0]);
				String str = cacheDataService.addBatch(batch);
				buildReSuccessStr(result,str);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	/**
	 * Deserializes a query BatchInfo from the first element and returns the matching batches
	 * serialized back into one string as the SUCCESS payload.
	 */
	@Override
	public String db_query(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				BatchInfo batch = (BatchInfo) ConversionTools
						.deserializer(content[0]);
				List<BatchInfo> batchList = cacheDataService.queryBatch(batch);
				String str = ConversionTools.serializer(batchList);
				buildReSuccessStr(result,str);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}  else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_queryimg(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				// String.split treats SPLITOR as a regular expression. Any other segment count
				// than three is answered with a parameter error and no lookup.
				String[] cons = content[0].split(IWSClient.SPLITOR);
				if (cons.length != 3) {
					result.append(FALSE).append(IWSClient.SPLITOR)
							.append("参数错误");
				} else {
					// The second segment is passed first and the first segment second. For
					// example, "A<sep>B<sep>x,y" calls queryBatchImage("B", "A", ["x","y"]).
					BatchInfo reBatch = cacheDataService.queryBatchImage(cons[1], cons[0], cons[2].split(","));
					String str = ConversionTools.serializer(reBatch);
					buildReSuccessStr(result,str);
				}
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	/**
	 * 根据批次号在缓存中查找批次首节点信息记录
	 * 
	 */
	@Override
	public String db_quebatchindex(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				// Unlike db_queryimg, the three segments are passed in their split order, and the
				// last is split on commas into an array.
				String[] cons = content[0].split(IWSClient.SPLITOR);
				if (cons.length != 3) {
					result.append(FALSE).append(IWSClient.SPLITOR)
							.append("参数错误。");
				} else {
					BatchInfo batchInfo = cacheDataService.findBatchIndexByNo(
							cons[0], cons[1], cons[2].split(","));
					String str = ConversionTools.serializer(batchInfo);
					buildReSuccessStr(result,str);
				}
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	/**
	 * 远程调用创建数据库表
	 * 
	 */
	@Override
	public String db_createtables(String[] content) {
		StringBuffer result = new StringBuffer();
		// Deserialization and table creation each have their own try block catching any Exception.
		// The log and the early return then show which step failed, and creation is never
		// attempted with a list that could not be read.
		if (content.length > 0) {
			List<String> sqls = null;
			try {
				sqls = (List<String>) ConversionTools
						.deserializer(content[0]);
			} catch (Exception e) {
				buildReExcStr(result, e);
				_log.error("反序列化报文发生异常：", e);
				return result.toString();
			}
			try {
				cacheDataService.createTables(sqls);
			} catch (Exception e) {
				buildReExcStr(result, e);
				_log.error("创建数据库表发生异常：", e);
				return result.toString();
			}
			// Success carries an empty payload, so the reply is the SUCCESS marker followed only
			// by the separator.
			buildReSuccessStr(result, "");
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_update(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				BatchInfo batch = (BatchInfo) ConversionTools
						.deserializer(content[0]);
				String str = cacheDataService.updateBatch(batch);
				buildReSuccessStr(result, str);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_delete(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {

				// Expects three segments, the last a comma list. For example, "A<sep>B<sep>1,2"
				// calls deleteBatch("A", "B", ["1","2"]).
				String[] conts = content[0].split(IWSClient.SPLITOR);
				if (conts.length != 3) {
					result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
				} else {
					String str = cacheDataService.deleteBatch(conts[0],
							conts[1], conts[2].split(","));
					buildReSuccessStr(result, str);
				}
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}

		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_add_breakpoint(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				// The first element must deserialize to a list of BreakpointInfo. The unchecked
				// cast is not verified until the list's elements are read.
				List<BreakpointInfo> breakpointList = (List<BreakpointInfo>) ConversionTools
						.deserializer(content[0]);
				String str = cacheDataService.addBreakPoint(breakpointList);
				buildReSuccessStr(result, str);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_quy_breakpoint(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				BreakpointInfo breakpointInfo = (BreakpointInfo) ConversionTools
						.deserializer(content[0]);
				// The service returns a map keyed by String, which is serialized whole as the
				// SUCCESS payload.
				Map<String, BreakpointInfo> quybrkInfoList = cacheDataService
						.queryBreakPoint(breakpointInfo);
				String str = ConversionTools.serializer(quybrkInfoList);
				buildReSuccessStr(result, str);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_upd_breakpoint(String[] content) {
		return null;
	}

	@Override
	public String db_del_breakpoint(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				// Expects exactly two segments, batch number then node number. For example,
				// "B1<sep>N2" deletes the breakpoint of node N2 in batch B1.
				String[] ress = content[0].split(IWSClient.SPLITOR);
				if (ress.length != 2) {
					result.append(FALSE).append(IWSClient.SPLITOR)
							.append("参数错误");
				} else {
					String batchNo = ress[0];
					String nodeNo = ress[1];
					String str = cacheDataService.deleteBreakPoint(batchNo,
							nodeNo);
					buildReSuccessStr(result, str);
				}
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	/**
	 * Each array element is handled separately, so one failing element does not stop the rest.
	 */
	@Override
	public String cestore_oper(String[] content) {
		StringBuffer result = new StringBuffer();
		// 返回值可能是异常信息，如果为空返回SUCCESS。
		for (String xmlStr : content) {
			try {
				syncConsoleService.cestore_oper(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		// An empty buffer means no element failed, including the case of an empty array. The reply
		// is then a bare SUCCESS with no separator.
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Same per-element pattern as cestore_oper. Each failure appends its own FALSE segment, so two
	 * failures give two marker-separator-message runs back to back.
	 */
	@Override
	public String imgclass_oper(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.imgclass_oper(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Per-element console sync as in cestore_oper, delegating to iclsStore.
	 */
	@Override
	public String iclstore(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.iclsStore(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Per-element console sync as in cestore_oper, delegating to nodeinfo.
	 */
	@Override
	public String nodeinfo(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.nodeinfo(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Per-element console sync as in cestore_oper, delegating to fspath.
	 */
	@Override
	public String fspath(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.fspath(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Per-element console sync as in cestore_oper, delegating to nodeicls.
	 */
	@Override
	public String nodeicls(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.nodeicls(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Per-element console sync as in cestore_oper, delegating to task.
	 */
	@Override
	public String task(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.task(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * Per-element console sync as in cestore_oper, delegating to nodeiclstask.
	 */
	@Override
	public String nodeiclstask(String[] content) {
		StringBuffer result = new StringBuffer();
		for (String xmlStr : content) {
			try {
				syncConsoleService.nodeiclstask(xmlStr);
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		}
		if (result.length() == 0) {
			result.append(SUCCESS);
		}
		return result.toString();
	}

	/**
	 * 返回所有节点的状态信息
	 */
	@Override
	public String nodestate(String[] content) {
		StringBuffer result = new StringBuffer();
		try {
			String str = cacheReportService.nodestate();
			buildReSuccessStr(result, str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * The first element is an optional argument. An empty array sends an empty string to the
	 * report service instead of failing with a parameter error.
	 */
	@Override
	public String batchincrement(String[] content) {
		StringBuffer result = new StringBuffer();
		String str = "";
		try {
			if (content.length > 0) {
				str = cacheReportService.batchincrement(content[0]);
			} else {
				str = cacheReportService.batchincrement("");
			}
			buildReSuccessStr(result, str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Same optional-argument handling as batchincrement.
	 */
	@Override
	public String batchmigincrement(String[] content) {
		StringBuffer result = new StringBuffer();
		String str = "";
		try {
			if (content.length > 0) {
				str = cacheReportService.batchmigincrement(content[0]);
			} else {
				str = cacheReportService.batchmigincrement("");
			}
			buildReSuccessStr(result, str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Same optional-argument handling as batchincrement.
	 */
	@Override
	public String batchsum(String[] content) {
		StringBuffer result = new StringBuffer();
		String str = "";
		try {
			if (content.length > 0) {
				str = cacheReportService.batchsum(content[0]);
			} else {
				str = cacheReportService.batchsum("");
			}
			buildReSuccessStr(result, str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Same optional-argument handling as batchincrement.
	 */
	@Override
	public String noderesource(String[] content) {
		StringBuffer result = new StringBuffer();
		String str = "";
		try {
			if (content.length > 0) {
				str = cacheReportService.noderesource(content[0]);
			} else {
				str = cacheReportService.noderesource("");
			}
			buildReSuccessStr(result, str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Same optional-argument handling as batchincrement.
	 */
	@Override
	public String other_oper(String[] content) {
		StringBuffer result = new StringBuffer();
		String str = "";
		try {
			if (content.length > 0) {
				str = cacheReportService.other_oper(content[0]);
			} else {
				str = cacheReportService.other_oper("");
			}
			buildReSuccessStr(result, str);
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			e.printStackTrace();
		}
		return result.toString();
	}
	
	/**
	 * Appends SUCCESS, the separator and the payload to the given buffer. Callers use it on an
	 * empty buffer, except the per-element loops, which do not use it.
	 */
	private void buildReSuccessStr(StringBuffer result, String str){
		result.append(SUCCESS).append(IWSClient.SPLITOR).append(str);
	}
	
	/**
	 * If the exception has no message, StringBuffer appends the text "null" after the separator.
	 */
	private void buildReExcStr(StringBuffer result, Exception e){
		result.append(FALSE).append(IWSClient.SPLITOR).append(e.getMessage());
	}

	/**
	 * Takes a comma-separated list of batch numbers. Each one must be exactly 36 characters long,
	 * or the whole request is rejected before any work starts.
	 */
	@Override
	public String migrateBatches(String content) {
		_log.info("手动触发批次同步报文=【" + content + "】");
		if (content == null || content.equals("")) {
			_log.info(MsgConstant.ERROR_NO_MSG + "," + errormsg);
			return MsgConstant.ERROR_NO_MSG + "," + errormsg;
		}
		// split drops trailing empty strings, so "X," with a 36-character X gives one number. ",X"
		// gives a leading empty string of length 0, which fails the check.
		String[] nos = content.split(",");
		for (int i = 0; i < nos.length; i++) {
			if (nos[i] == null || nos[i].length() != 36) {
				_log.info(MsgConstant.ERROR_WRONG_FORMAT + "," + "请求报文(批次号)格式错误。");
				return MsgConstant.ERROR_WRONG_FORMAT + "," + "请求报文(批次号)格式错误。";
			}
		}
		List<String> batchNos = new ArrayList<String>();
		batchNos = Arrays.asList(nos);
		// Migration runs on a new thread. The reply only confirms that the request was accepted,
		// and later migration errors do not reach the caller.
		ManualBatchMigrate manualBatchMigrate = new ManualBatchMigrate(batchNos);
		Thread thread = new Thread(manualBatchMigrate);
		thread.start();
		return MsgConstant.SUCCESS_START + "," + "接收请求成功。";
	}

	/**
	 * Hands the uploaded file with its app code and update type to the component update service.
	 * Each branch returns its own reply from inside the try or catch.
	 */
	@Override
	public String sendUpdateFile(FileHandler fileHandler, String appCode,
			String updateType) {
		StringBuffer result = new StringBuffer();
		try {
			componentUpdateService.receiveUpdateFile(fileHandler,appCode,updateType);
			buildReSuccessStr(result, "上传文件成功。");
			return result.toString();
		} catch (SinoImageException e) {
			buildReExcStr(result, e);
			return result.toString();
		}
	}

	/**
	 * Returns the cache log service's array as it is, with no marker or separator wrapping.
	 */
	@Override
	public String[] countCacheByBatch(String[] content) {
		return cacheLogService.countCacheByBatch(content);
	}

	@Override
	public String db_batchcount(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				// Expects exactly two segments, passed to batchCount in their split order.
				String[] cons = content[0].split(IWSClient.SPLITOR);
				if (cons.length != 2) {
					result.append(FALSE).append(IWSClient.SPLITOR)
							.append("参数错误。");
				} else {
					String str = cacheDataService.batchCount(cons[0],cons[1]);
					buildReSuccessStr(result,str);
				}
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_querysimage(String[] content) {
		StringBuffer result = new StringBuffer();
		if(content.length > 0){
			// Expects five segments. The second is passed first, then the first, the third, a flag
			// that is true only when the fourth equals "1", and the fifth split as a
			// comma-delimited list. Any Exception, including too few segments, becomes a FALSE
			// reply, and the raw request is logged.
			String[] params = content[0].split(IWSClient.SPLITOR);
			try {
				BatchInfo batch = cacheDataService.queryImageBySeq(params[1],params[0],params[2],"1".equals(params[3]),StringUtils.commaDelimitedListToStringArray(params[4]));
				String str =  ConversionTools.serializer(batch);
				buildReSuccessStr(result, str);
			} catch (Exception e) {
				buildReExcStr(result, e);
				_log.error("查询单张影像：查询参数=【" + content[0] + "】;", e);
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_q_tables_created(String[] content) {
		StringBuffer result = new StringBuffer();
		if(content.length > 0){
			try {
				// The first element is passed as it is, and the list of table names comes back
				// serialized. The log labels that element as an iclsid.
				List<String> tables = cacheDataService.queryTCed(content[0]);
				String str = ConversionTools.serializer(tables);
				buildReSuccessStr(result, str);
			} catch (Exception e) {
				buildReExcStr(result, e);
				_log.error("查询影像类型相关表：iclsid=【" + content[0] + "】;", e);
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}

	@Override
	public String db_queryformigerate(String[] content) {
		StringBuffer result = new StringBuffer();
		if (content.length > 0) {
			try {
				String[] cons = content[0].split(IWSClient.SPLITOR);
				// Expects exactly six segments, passed to the service in their split order. The
				// matching batches are returned serialized as the SUCCESS payload.
				if (cons.length != 6) {
					result.append(FALSE).append(IWSClient.SPLITOR)
							.append("参数错误。");
				} else {
					List<BatchInfo> batches = cacheDataService.db_queryformigerate(cons[0], cons[1], cons[2], cons[3], cons[4], cons[5]);
					String str = ConversionTools.serializer(batches);
					buildReSuccessStr(result,str);
				}
			} catch (SinoImageException e) {
				buildReExcStr(result, e);
				e.printStackTrace();
			}
		} else {
			result.append(FALSE).append(IWSClient.SPLITOR).append(errormsg);
		}
		return result.toString();
	}
}
