/*
 * Keeps a map from node id to that node's field map. It is filled at construction from the console
 * proxy's list of node XML messages and then kept current by pushed single-node updates. Each
 * message is parsed with dom4j and flattened by XMLParseOption.xml2Map. updateNodeInfo also passes
 * a message about the local node to LazySingleton, so the current-node loader changes too.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.util.XMLParseOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 加载所有节点定义信息
 */
public class LoadAllNodeInfo 
{
	private static Logger _log = Logger.getLogger(LoadAllNodeInfo.class);
	
	private Map<String, Map<String, String>> nodeInfoMap;
	/**
	 * 和配置管理服务中心通信代理对象
	 */
	private ISyncConsoleProxy wsProxy = (ISyncConsoleProxy)SpringContextHelper.getBean("syncConsoleProxy");
	
	public ISyncConsoleProxy getWsProxy() 
	{
		return wsProxy;
	}

	public void setWsProxy(ISyncConsoleProxy wsProxy) 
	{
		this.wsProxy = wsProxy;
	}
	
	public Map<String, Map<String, String>> getNodeInfoMap() 
	{
		return nodeInfoMap;
	}

	public LoadAllNodeInfo()
	{
		nodeInfoMap = new HashMap<String, Map<String,String>>();
		_log.info("从配置管理服务中心加载所有节点的定义信息...");
		setAllNodeInfo();
	}
	
	/**
	 * 根据节点ID获取当前节点配置信息
	 * @param nodeID
	 * @return
	 */
	public Map getNodeInfoByID(String nodeID)
	{
		return nodeInfoMap.get(nodeID);
	}
	
	/**
	 * 获取所有节点配置信息
	 */
	private void setAllNodeInfo() 
	{
		// Proxy and parse errors are printed and swallowed, so construction succeeds with whatever
		// nodes were added before the failure.
		try 
		{
			List list = wsProxy.getAllNodeInfo();
			for(Object object : list)
			{
				if(object  instanceof String)
				{
					String xmlStr  = (String)object;
					_log.debug(new StringBuilder(">>>>>>>>>获取配置管理服务中节点信息为 [ ")
					.append(xmlStr).append(" ]").toString());
					if(xmlStr == null
							|| "".equals(xmlStr)
							|| "null".equals(xmlStr))
					{
						continue;
					}
					Map<String, String> nodeInfo = null;
					_log.info("将NodeInfo报文信息toUpperCase");
					xmlStr.toUpperCase();
					Document document = null;
					document = DocumentHelper.parseText(xmlStr);
					nodeInfo = XMLParseOption.xml2Map(document);
					// A later message with the same NODEID replaces the earlier entry.
					nodeInfoMap.put(nodeInfo.get(ConsoleConstant.NODE_ID), nodeInfo);
				}
			}
				
		} 
		catch (SinoImageException e) 
		{
			e.printStackTrace();
		}
		catch (DocumentException doce) 
		{
			doce.printStackTrace();
		}
	}
	
	/**
	 * 更新所有节点定义信息
	 * @param xmlStr
	 */
	public void updateNodeInfo(String xmlStr) 
	{
//		判断是否做初始化操作
		if(LazySingleton.getInstance().loadAllNodeInfo == null)
		{
			nodeInfoMap = new HashMap<String, Map<String,String>>();
		}
		Map<String, String> nodeInfo = null;
		try
		{
			if(xmlStr == null
					|| "".equals(xmlStr)
					|| "null".equals(xmlStr))
			{
				throw new SinoImageException("SINO-20707", new StringBuilder("报文为空，无法更新")
				.append("-【xmlStr=").append(xmlStr).append("】").toString());
			}
			_log.info("将NodeInfo报文信息toUpperCase");
			xmlStr.toUpperCase();
			Document document = DocumentHelper.parseText(xmlStr);
			nodeInfo = XMLParseOption.xml2Map(document);
			String id = nodeInfo.get(ConsoleConstant.NODE_ID);
			//判断更新的是否为当前节点
			String nodeId = LazySingleton.getInstance().loadNodeInfo.getNodeInfo().get(ConsoleConstant.NODE_ID);
			// The local node's loader is updated before the shared map.
			if(nodeId.equals(id))
			{
				//当前缓存节点发行变化
				LazySingleton.getInstance().resetCurrentNodeInfo(xmlStr);
			}
			// A message that flattens to exactly one field is treated as a removal: {NODEID=7}
			// deletes key 7, while {NODEID=7, NODEIP=...} replaces it.
			if(nodeInfo.size() == 1)
			{
				nodeInfoMap.remove(nodeInfo.get(ConsoleConstant.NODE_ID));
			}
			else
			{
				nodeInfoMap.put(nodeInfo.get(ConsoleConstant.NODE_ID), nodeInfo);
			}
		}
		catch (DocumentException doce) 
		{
			// Parse failures reuse the empty-message code SINO-20707 and carry the raw message.
			throw new SinoImageException("SINO-20707", new StringBuilder("报文解析出现错误，无法更新")
			.append("-【xmlStr=").append(xmlStr).append("】").toString());
		}
		
	}
	
	/**
	 * 判断节点是否存在，当前始终返回true
	 * @param localIp
	 * @param localHttpPort
	 * @param socketPort
	 * @return
	 */
	public boolean checkNodeExist(String localIp, String localHttpPort, String socketPort)
	{
		return true;
	}
}
