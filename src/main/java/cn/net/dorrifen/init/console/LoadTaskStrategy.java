/*
 * Holds two in-memory tables from the configuration service: scheduled-task definitions keyed by
 * TASKID, and this node's per-image-type task strategies keyed by NODEICLSTASKID. Definitions must
 * load first, because each strategy copies the TASKCLASS value of the definition it names into its
 * own map. A strategy is dropped when that definition is absent. XML replies go through a parser
 * with external DTDs and entities off and are flattened to key/value maps by XMLParseOption. The
 * update methods apply one change message at a time and, unlike the initial loaders, report bad
 * input to the caller as SinoImageException.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XMLParseOption;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LoadTaskStrategy
{
	private Logger _log = Logger.getLogger(LoadTaskStrategy.class);
	/**
	 * 本项保存的是本机的影像类型定时作业策略，key为NODEICLSTASKID，
	 * type为Map，key为属性名称，value为对应的属性值，其中包括TASKCLASS。
	 */
	private Map<String, Map<String, String>> taskStrategy;

	/**
	 * @name 定时作业定义信息，key为TASKID
	 */
	private Map<String, Map<String, String>> taskDes;

	/**
	 * Field initializers run before the constructor body, so the initial load uses the bean named
	 * syncConsoleProxy from the Spring context.
	 */
	private ISyncConsoleProxy wsProxy = (ISyncConsoleProxy) SpringContextHelper.getBean("syncConsoleProxy");

	public LoadTaskStrategy()
	{
		taskStrategy = new HashMap<String, Map<String, String>>();
		taskDes = new HashMap<String, Map<String, String>>();
		_log.info("从配置管理服务中心加载所有定时作业定义信息...");
		// Must precede setTaskStrategy. Strategies whose TASKID is not yet in taskDes are logged
		// and skipped, so reversing the order would leave every strategy skipped.
		setTaskDes();
		_log.info("从配置管理服务中心加载当前节点的定时作业策略...");
		setTaskStrategy();
	}

	/**
	 * <p>
	 * 获取指定影像类型的所有定时作业策略
	 * </p>
	 * 
	 * @param imgclsID
	 *            影像类型编号
	 * @return List<Map<String, String>> 定时作业策略列表
	 * @throws SinoImageException
	 *             影像类型编号为空
	 */
	public List<Map<String, String>> getTaskStraByICLSID(String imgclsID) throws SinoImageException
	{
		// An id failing hasText throws instead of returning a list. A known id with no strategies
		// gives an empty list.
		if(StringUtils.hasText(imgclsID))
		{
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// This is a linear scan over every strategy, because the map is keyed by
			// NODEICLSTASKID, not ICLSID. The returned list holds the same map objects stored
			// here.
			for(String nodeIclsTaskID : taskStrategy.keySet())
			{
				Map<String, String> strategy = taskStrategy.get(nodeIclsTaskID);
				if(imgclsID.equals(strategy.get("ICLSID")))
					list.add(strategy);
			}
			return list;
		}
		else
			throw new SinoImageException("ECODE", "");
	}

	/**
	 * <p>
	 * getTaskStrategy(获取本机的影像类型定时作业策略)
	 * </p>
	 * 
	 * @return Map<String, Map<String, String>> 影像类型定时作业策略
	 */
	public Map<String, Map<String, String>> getTaskStrategy()
	{
		return taskStrategy;
	}

	/**
	 * <p>
	 * getTaskStrategyByID(按NODEICLSTASKID获取定时作业策略)
	 * </p>
	 * 
	 * @param nodeIclsTaskID
	 * @return Map<String, String>
	 */
	public Map<String, String> getTaskStrategyByID(String nodeIclsTaskID)
	{
		return taskStrategy.get(nodeIclsTaskID);
	}

	/**
	 * <p>
	 * getTaskDesByID(按TASKID获取定时作业定义)
	 * </p>
	 * 
	 * @param taskID
	 * @return Map<String, String>
	 */
	public Map<String, String> getTaskDesByID(String taskID)
	{
		return taskDes.get(taskID);
	}

	/**
	 * 
	 * getTaskDes 功能： 返回所有定时作业定义
	 * 
	 * 返回类型： Map<String, Map<String, String>>
	 */
	public Map<String, Map<String, String>> getTaskDes()
	{
		return taskDes;
	}

	public void setWsProxy(ISyncConsoleProxy wsProxy)
	{
		this.wsProxy = wsProxy;
	}

	/**
	 * 解析xml报文，不加载外部实体与外部DTD
	 */
	private static Document parseXml(String xmlStr) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// 解析器不支持时按默认设置继续解析
		}
		return reader.read(new StringReader(xmlStr));
	}

	private void setTaskStrategy()
	{
		try
		{
			List list = wsProxy.getAllTaskStrategy();
			for(Object object : list)
			{
				// A non-String element throws, which the catch below turns into a stack trace,
				// ending the load with earlier entries kept.
				if(!(object instanceof String))
					throw new SinoImageException("", "定时作业定义信息非String类型");
				String xmlStr = (String) object;
				_log.debug(new StringBuilder(">>>>>>>>>获取配置管理服务中影像类型定时作业策略信息为 [ ").append(xmlStr).append(" ]").toString());
				// Empty replies are skipped without stopping the loop.
				if(!StringUtils.hasText(xmlStr))
					continue;
				_log.info("将TaskStrategy报文信息toUpperCase");
				xmlStr.toUpperCase();
				Document document = parseXml(xmlStr);
				Map<String, String> taskStrategyMap = XMLParseOption.xml2Map(document);
				// With no ERRORCODE entry the string is "ERRORCODE=null", so only an explicit
				// SINO-00712 code takes the early return.
				String ErrorMessage = "ERRORCODE=" + taskStrategyMap.get("ERRORCODE");

				// 出错信息提示为ERRORCODE=SINO-00712
				if(ErrorMessage.equals("ERRORCODE=SINO-00712"))
				{
					// Returning stops the load at the first such reply, keeping strategies already
					// put and reading no later replies.
					_log.debug(new StringBuilder(">>>>>>>>>>>>当前节点关联的影像类型无定时作业").append(ErrorMessage).toString());
					return;
				}
				else
				{
					// 不有SINO-00712这个错误代码,正常接收到了信息。
					if(taskDes.get(taskStrategyMap.get("TASKID")) == null)
					{
						_log.error(new StringBuilder("定时作业策略所指的定时作业不存在【taskId=").append(taskStrategyMap.get("TASKID")).append("】").toString());
						// A strategy naming an unknown task is left out of the map entirely rather
						// than stored without TASKCLASS.
						continue;
					}
					// TASKCLASS is copied at load time, so a definition replaced later through
					// updateTaskDes does not change the class already stored in existing
					// strategies.
					taskStrategyMap.put("TASKCLASS", taskDes.get(taskStrategyMap.get("TASKID")).get("TASKCLASS"));
					taskStrategy.put(taskStrategyMap.get("NODEICLSTASKID"), taskStrategyMap);
				}
			}
		}
		catch (DocumentException doce)
		{
			doce.printStackTrace();
		}
		catch (SinoImageException e)
		{
			e.printStackTrace();
		}
	}

	private void setTaskDes()
	{
		try
		{
			List list = wsProxy.getAllTaskDes();
			for(Object object : list)
			{
				if(!(object instanceof String))
					throw new SinoImageException("", "定时作业定义信息非String类型");
				String xmlStr = (String) object;
				_log.debug(new StringBuilder(">>>>>>>>>获取配置管理服务中定时作业定义信息为 [ ").append(xmlStr).append(" ]").toString());

				if(!StringUtils.hasText(xmlStr))
					continue;
				_log.info("将TaskDes报文信息toUpperCase");
				xmlStr.toUpperCase();
				Document document = parseXml(xmlStr);

				Map<String, String> taskDesMap = XMLParseOption.xml2Map(document);
				// A repeated TASKID replaces the earlier definition.
				taskDes.put(taskDesMap.get("TASKID"), taskDesMap);
			}
		}
		catch (DocumentException doce)
		{
			doce.printStackTrace();
		}
		catch (SinoImageException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * updateTaskStrategy（处理程序更新taskStrategy信息的方法，添加taskClass信息 ）
	 * </p>
	 * 
	 * @param xmlStr
	 * @throws SinoImageException
	 * @return void
	 */
	public void updateTaskStrategy(String xmlStr) throws SinoImageException
	{
		LazySingleton.getInstance();
		if(LazySingleton.loadTaskStrategy == null)
			taskStrategy = new HashMap<String, Map<String, String>>();
		// Checked before parsing, so an empty message throws without touching the map.
		if(!StringUtils.hasLength(xmlStr))
			throw new SinoImageException("", "影像类型定时作业策略信息为空");
		_log.info("将ImgClassDoc报文信息toUpperCase");
		xmlStr.toUpperCase();
		try
		{
			Document document = parseXml(xmlStr);
			Map<String, String> taskStrategyMap = XMLParseOption.xml2Map(document);
			// Unlike the loader, which skips such a strategy, an unknown TASKID here throws to the
			// caller and the map is left as it was.
			if(taskDes.get(taskStrategyMap.get("TASKID")) == null)
				throw new SinoImageException("", "定时作业不存在【taskId=" + taskStrategyMap.get("TASKID") + "】");
			taskStrategyMap.put("TASKCLASS", taskDes.get(taskStrategyMap.get("TASKID")).get("TASKCLASS"));
			// There is no delete branch here: every accepted message adds or replaces the strategy
			// under its NODEICLSTASKID.
			taskStrategy.put(taskStrategyMap.get("NODEICLSTASKID"), taskStrategyMap);
		}
		catch (DocumentException e)
		{
			// Parse failures are rethrown as SinoImageException with the DocumentException kept as
			// cause.
			throw new SinoImageException("", "xml报文解析失败", e);
		}
	}

	/**
	 * <p>
	 * 重建TaskDes的方法
	 * </p>
	 * 
	 * @param xmlStr
	 * @throws SinoImageException
	 * @return void
	 */
	public void updateTaskDes(String xmlStr) throws SinoImageException
	{
		LazySingleton.getInstance();
		if(LazySingleton.loadTaskStrategy == null)
			taskDes = new HashMap<String, Map<String, String>>();
		if(!StringUtils.hasLength(xmlStr))
			throw new SinoImageException("", "定时作业信息为空");
		_log.info("将ImgClassDoc报文信息toUpperCase");
		xmlStr.toUpperCase();
		try
		{
			Document document = parseXml(xmlStr);

			Map<String, String> taskDesMap = XMLParseOption.xml2Map(document);
			// A one-entry map, such as {TASKID=T1}, removes T1. Strategies that already copied its
			// TASKCLASS stay in taskStrategy.
			if(taskDesMap.size() == 1)
			{
				_log.info(new StringBuilder("删除定时任务【taskId=").append(taskDesMap.get("TASKID")).append("】...").toString());
				taskDes.remove(taskDesMap.get("TASKID"));
			}
			else
			{
				_log.info(new StringBuilder("正在更新(或者增加)定时任务，【taskId=").append(taskDesMap.get("TASKID")).append("】...").toString());
				// Replaces the whole definition map for that TASKID rather than merging fields.
				taskDes.put(taskDesMap.get("TASKID"), taskDesMap);
			}
		}
		catch (DocumentException e)
		{
			throw new SinoImageException("", "xml报文解析失败", e);
		}
	}

}
