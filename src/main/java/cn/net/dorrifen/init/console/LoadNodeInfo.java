/*
 * Fetches this node's configuration from the config service when constructed, identifying the node
 * by the local IP, socket port and HTTP port from LoadSinoConfig. The XML reply becomes a flat
 * map, and its NODEID is published to the static StaticConfigParameter.nodeID. Construction throws
 * SinoImageException when the reply is blank, unparsable or lacks NODEID. updateNodeInfo applies a
 * pushed message, clearing the map on a blank one and otherwise replacing the map and nodeID.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.util.XMLParseOption;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 用于加载从配置管理服务中心获取的节点配置信息
 * 
 */
public class LoadNodeInfo {
	private Logger _log = Logger.getLogger(LoadNodeInfo.class);
	private Map<String, String> nodeInfo;
	/**
	 * Static run flag shared by all instances; it starts true and nothing in this class changes
	 * it.
	 */
	public static boolean nodeIsRun = true; //节点运行状态
	private ISyncConsoleProxy wsProxy = (ISyncConsoleProxy) SpringContextHelper.getBean("syncConsoleProxy");
	
	/**
	 * 设置调用配置管理服务的代理
	 * @param wsProxy 调用配置管理服务的代理
	 */
	public void setProxy(ISyncConsoleProxy wsProxy) {
		this.wsProxy = wsProxy;
	}
	
	/**
	 * 获取当前节点信息
	 */
	public LoadNodeInfo() {
		nodeInfo = new HashMap<String, String>();
		_log.info("\u4ece\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5fc3\u52a0\u8f7d\u5f53\u524d\u8282\u70b9\u7684\u914d\u7f6e\u4fe1\u606f...");
		setNodeInfo();
	}

	/**
	 * 获取当前节点信息
	 * @return nodeInfo
	 */
	public Map<String, String> getNodeInfo() {
		return nodeInfo;
	}

	/**
	 * 从配置管理服务中心获取节点配置信息
	 */
	private void setNodeInfo() {
		try {
			String xmlStr = wsProxy.getNodeInfo(LoadSinoConfig.getConfigBean().getLocalIP(), LoadSinoConfig.getConfigBean().getSocketPort(), LoadSinoConfig.getConfigBean().getLocalHttpPort());
			_log.debug(">>>>>>>>>\u83b7\u53d6\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5f53\u524d\u8282\u70b9\u4fe1\u606f\u4e3a [ " + xmlStr + " ]");
			// A null, empty or literal "null" reply clears the map and aborts with SINO-20705.
			if (xmlStr == null || "".equals(xmlStr) || "null".equals(xmlStr)) {
				nodeInfo.clear();
				throw new SinoImageException("SINO-20705");
			}
			Document document = DocumentHelper.parseText(xmlStr);
			// The map object is replaced, not refilled, so maps handed out earlier by getNodeInfo
			// keep their old contents.
			nodeInfo = XMLParseOption.xml2Map(document);
			// The static ID is set before the check below, so a failed check still leaves it null
			// or empty.
			StaticConfigParameter.nodeID = nodeInfo.get("NODEID");
			/* 检查获取的节点配置信息中是否有节点ID */
			if (StaticConfigParameter.nodeID == null || StaticConfigParameter.nodeID.equals("")) { //没有找到节点信息
				_log.error("\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u4e0d\u5b58\u5728\u5f53\u524d\u8282\u70b9\u7684\u914d\u7f6e\u4fe1\u606f\u3002");
				throw new SinoImageException("SINO-20714", "\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u4e0d\u5b58\u5728\u5f53\u524d\u8282\u70b9\u7684\u914d\u7f6e\u4fe1\u606f\u3002");
			}
		} catch (DocumentException doce) {
			// Parse failures become SinoImageException with an empty code, which escapes the
			// constructor.
			throw new SinoImageException("", "\u4ece\u5ba2\u6237\u7aef\u63a5\u6536\u7684\u6570\u636e\u4e0d\u80fd\u8f6c\u6362\u4e3aDocument\u3002");
		}
	}

	/**
	 * 更新节点信息
	 * @param xmlStr 节点信息
	 */
	public void updateNodeInfo(String xmlStr) {
		// When the singleton holds a LoadNodeInfo, nodeInfo is pointed at that object's map. A
		// blank message then clears the shared map, while a parsed message only rebinds this
		// instance's field.
		LazySingleton.getInstance(); //生成LazySingleton的单例对象
		if(LazySingleton.loadNodeInfo == null) { //单例中尚无节点信息时
			nodeInfo = new HashMap<String, String>();
		} else {
			LazySingleton.getInstance(); //生成LazySingleton的单例对象
			nodeInfo = LazySingleton.loadNodeInfo.nodeInfo;
		}
		try {
			if (xmlStr == null || "".equals(xmlStr) || "null".equals(xmlStr)) { //删除节点
				nodeInfo.clear();
			} else {
				Document document = DocumentHelper.parseText(xmlStr);
				nodeInfo = XMLParseOption.xml2Map(document);
				// On a delete message, nodeID keeps its previous value; only a parsed message
				// changes it.
				StaticConfigParameter.nodeID = nodeInfo.get("NODEID");
			}
		} catch (DocumentException doce) {
			doce.printStackTrace();
		}
	}
}
