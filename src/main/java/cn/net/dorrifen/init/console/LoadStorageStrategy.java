/*
 * Keeps two in-memory tables pulled from the configuration service through the sync console proxy:
 * storage definitions keyed by FSID, and this node's image-type storage strategies keyed by
 * ICLSID. The constructor loads definitions first and then strategies. Each XML reply is parsed
 * with external DTDs and entities turned off, then flattened to a key/value map by XMLParseOption.
 * Change notices arrive later as single XML messages through the two update methods. These add,
 * replace or remove one entry in the live maps, which the getters hand out directly.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.util.XMLParseOption;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LoadStorageStrategy
{
	private Logger _log = Logger.getLogger(LoadStorageStrategy.class);
	/**
	 * @name 本机存储策略信息，key为图像类型编号
	 */
	private Map<String, Map<String, String>> storageStrategy = null;

	/**
	 * @name 存储定义信息，key为fsid
	 */
	private Map<String, Map<String, String>> storageDes = null;

	/**
	 * Field initializers run before the constructor body, so the initial load below goes through
	 * the bean named syncConsoleProxy from the Spring context.
	 */
	private ISyncConsoleProxy wsProxy = (ISyncConsoleProxy) SpringContextHelper.getBean("syncConsoleProxy");

	public LoadStorageStrategy()
	{
		storageDes = new HashMap<String, Map<String, String>>();
		storageStrategy = new HashMap<String, Map<String, String>>();
		_log.info("从配置管理服务中心加载所有影像文件存储定义...");
		// Each loader catches its own parse and SinoImageException failures. A bad reply leaves
		// that map holding only the entries put before it, and construction still completes.
		setAllStorageDes();
		_log.info("从配置管理服务中心加载当前节点的影像类型的存储策略...");
		setAllStorageStrategy();
	}

	/**
	 * getStorageStrategy 功能： 返回本机所有影像类型的存储策略
	 * 
	 * 返回类型： Map<String, Map<String, String>>
	 */
	public Map<String, Map<String, String>> getStorageStrategy()
	{
		return storageStrategy;
	}

	/**
	 * getStorageDes 功能： 返回所有存储定义
	 * 
	 * 返回类型： Map<String, Map<String, String>>
	 */
	public Map<String, Map<String, String>> getStorageDes()
	{
		return storageDes;
	}

	public Map<String, String> getStorageDesByID(String fsId)
	{
		return storageDes.get(fsId);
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
		// A fresh reader is built per call, and a DocumentException from a malformed message is
		// left to the caller to log or wrap.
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

	private void setAllStorageStrategy()
	{
		storageStrategy = new HashMap<String, Map<String, String>>();
		String xmlStr = "";
		try
		{
			List storageStrategyList = wsProxy.getAllStorageStrategy();

			for(Object storeStrate : storageStrategyList)
			{
				xmlStr = (String) storeStrate;
				_log.debug(new StringBuilder(">>>>>>>>>获取配置管理服务中当前节点所有影像类型存储策略信息为 [ ").append(xmlStr).append(" ]").toString());
				Document document = parseXml(xmlStr);

				// 将存储存储信息转换成map
				Map<String, String> storeStrateMap = XMLParseOption.xml2Map(document);
				// The error code of the reply, if any: "{ERRORCODE=SINO-00709, ...}" gives
				// "ERRORCODE=SINO-00709".
				String ErrorMessage = "ERRORCODE=" + storeStrateMap.get("ERRORCODE");

				// 出错信息提示为ERRORCODE=SINO-00709
				if(ErrorMessage.equals("ERRORCODE=SINO-00709"))
				{
					// Returning ends the whole load: strategies put from earlier replies stay, and
					// any later replies in the list are not read.
					_log.debug(new StringBuilder(">>>>>>>>>>>>当前节点下无影像类型").append(ErrorMessage).toString());
					return;
				}
				else
				{
					// 不有SINO-00709这个错误代码，那么就是正常接收到了信息。
					if(!storeStrateMap.containsKey("ICLSID"))
						throw new SinoImageException("", "缺少影像类型编号信息");
					// A later reply with the same ICLSID replaces the earlier one. A reply lacking
					// ICLSID throws above, which jumps to the catch and likewise stops the loop
					// with earlier entries kept.
					storageStrategy.put(storeStrateMap.get("ICLSID"), storeStrateMap);
				}
			}
		}
		catch (SinoImageException e)
		{
			e.printStackTrace();
		}
		catch (DocumentException doce)
		{
			_log.error(xmlStr);
			doce.printStackTrace();
		}
	}

	private void setAllStorageDes()
	{
		String xmlStr = "";
		try
		{
			List storageDesList = wsProxy.getAllStorageDes();

			for(Object storageDes : storageDesList)
			{
				xmlStr = (String) storageDes;
				_log.debug(new StringBuilder(">>>>>>>>>>>>>>获取配置管理服务的分行缓存存储策略定义信息为 [ ").append(xmlStr).append(" ]").toString());

				Document document = parseXml(xmlStr);

				Map<String, String> storageDesMap = XMLParseOption.xml2Map(document);
				// Keyed by the FSID value. A reply without FSID lands under the null key, which
				// HashMap allows, and a repeated FSID overwrites the earlier definition.
				this.storageDes.put(storageDesMap.get("FSID"), storageDesMap);
			}
		}
		catch (SinoImageException e)
		{
			e.printStackTrace();
		}
		catch (DocumentException e)
		{
			_log.error(xmlStr);
			e.printStackTrace();
		}
	}

	public void updateStorageStrategy(String xmlStr)
	{// 通知修改存储策略

		LazySingleton.getInstance();
		if(LazySingleton.loadStorageStrategy.storageStrategy == null)
			storageStrategy = new HashMap<String, Map<String, String>>();
		try
		{
			// Null, blank or the literal text "null" is logged and ignored, leaving the map
			// unchanged.
			if(xmlStr == null || "".equals(xmlStr.trim()) || "null".equals(xmlStr))
			{
				_log.error(xmlStr);
				return;
			}
			Document document = parseXml(xmlStr);

			// 将存储存储信息转换成map
			Map<String, String> storeStrateMap = XMLParseOption.xml2Map(document);
			// SinoImageException is not caught in this method, so a message without ICLSID reaches
			// the caller before any change is made.
			if(!storeStrateMap.containsKey("ICLSID"))
				throw new SinoImageException("", "缺少影像类型编号信息");
			// 保存的map中数据数量不为1个，那么说明是更新本机的存储策略，否则是删除本机存储策略。
			if(storeStrateMap.size() != 1)
			{
				_log.info(new StringBuilder("正在修改（或者增加）指定影像类型在当前节点上的存储策略。【ICLS_ID=").append(storeStrateMap.get("ICLSID")).append("】...")
						.toString());
				storageStrategy.put(storeStrateMap.get("ICLSID"), storeStrateMap);
			}
			else
			{
				_log.info(new StringBuilder("正在删除指定影像类型在当前节点上的存储策略。【ICLS_ID=").append(storeStrateMap.get("ICLSID")).append("】...")
						.toString());
				// For example, a message that flattens to {ICLSID=A1} alone removes the A1
				// strategy, while {ICLSID=A1} plus any other key replaces it.
				storageStrategy.remove(storeStrateMap.get("ICLSID"));
			}
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
		}
	}

	public void updateStorageDes(String xmlStr)
	{
		LazySingleton.getInstance();
		if(LazySingleton.loadStorageStrategy.storageDes == null)
			storageDes = new HashMap<String, Map<String, String>>();
		try
		{
			if(xmlStr == null || "".equals(xmlStr.trim()) || "null".equals(xmlStr))
			{
				_log.error(xmlStr);
				return;
			}

			Document document = parseXml(xmlStr);

			Map<String, String> storageDesMap = XMLParseOption.xml2Map(document);
			// Same rule as for strategies: a one-entry map deletes and anything larger adds or
			// replaces. No FSID check is made, so a message without FSID acts on the null key.
			if(storageDesMap.size() != 1)
			{
				_log.info(new StringBuilder("正在更新(或者增加)一个本地存储定义信息。【fsId=").append(storageDesMap.get("FSID")).append("】...").toString());
				storageDes.put(storageDesMap.get("FSID"), storageDesMap);
			}
			else
			{
				_log.info(new StringBuilder("正在删除一个本地存储定义信息。【fsId=").append(storageDesMap.get("FSID")).append("】...").toString());
				storageDes.remove(storageDesMap.get("FSID"));
			}
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
		}
	}

	public Map<String, String> getStorageStrategyByICLSID(String imgclsID)
	{
		// Returns null when this node has no strategy for that image type.
		return storageStrategy.get(imgclsID);
	}

}
