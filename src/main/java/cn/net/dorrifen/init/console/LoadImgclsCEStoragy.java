/*
 * Caches two groups of flat maps parsed from config-service XML: storage servers keyed by STOREID,
 * and image-class storage strategies keyed by ICLSCEID. The constructor loads the servers first
 * and the strategies second. Each XML string goes through dom4j and XMLParseOption.xml2Map into
 * one map. In both update methods, a parsed map with exactly one entry removes the record by its
 * ID, and any other map is put under that ID. updateImgclsCEStrategy first points this instance's
 * strategy map at the one held by LazySingleton.loadImgclsCEStoragy when that object exists, so
 * the edit lands in the map it shares.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XMLParseOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 从配置管理服务中心加载影像类型的存储策略对象（影像存储策略信息包括：影像类型存储策略信息、CE存储服务器信息）
 * 
 */
public class LoadImgclsCEStoragy {
	/**日志记录*/
	private Logger _log = Logger.getLogger(LoadImgclsCEStoragy.class);

	/**影像类型的存储策略对象*/
	private Map<String, Map<String, String>> imgclsCEStrategy;

	/**CE存储服务器信息*/
	private Map<String, Map<String, String>> ceStorageDes;

	/**配置管理服务代理*/
	private ISyncConsoleProxy wsProxy = (ISyncConsoleProxy) SpringContextHelper.getBean("syncConsoleProxy");

	/**
	 * Both maps are created before the loaders run because the loaders only put into them.
	 */
	public LoadImgclsCEStoragy() {
		imgclsCEStrategy = new HashMap<String, Map<String, String>>();
		ceStorageDes = new HashMap<String, Map<String, String>>();

		_log.info("\u4ece\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5fc3\u52a0\u8f7d\u6240\u6709\u5b58\u50a8\u7b56\u7565...");
		/** 从配置管理服务中心加载影像存储服务器信息 */
		setCeStorageDes();

		_log.info("\u4ece\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5fc3\u52a0\u8f7d\u5f71\u50cf\u7c7b\u578b\u7684\u5b58\u50a8\u7b56\u7565...");
		/** 从配置管理服务中心加载影像类型的存储策略 */
		setImgclsCEStrategy();
	}
	
	/**
	 * 设置调用配置管理服务的代理
	 * @param wsProxy 调用配置管理服务的代理
	 */
	public void setWsProxy(ISyncConsoleProxy wsProxy) {
		this.wsProxy = wsProxy;
	}
	
	/**
	 * 获取影像类型的存储策略对象
	 * @return imgclsCEStrategy
	 */
	public Map<String, Map<String, String>> getImgclsCEStrategy() {
		// Returns the live map rather than a copy, so changes made by callers affect later
		// lookups.
		return imgclsCEStrategy;
	}
	/**
	 * 根据影像类型存储策略ID,获取某一影像类型存储策略信息
	 * @param iclsCeId 影像类型存储策略ID
	 * @return
	 */
	public Map<String, String> getImgClsCEStrategy(String iclsCeId) {
		/** 根据影像类型存储策略ID,获取某一影像类型存储策略信息 */
		return imgclsCEStrategy.get(iclsCeId);
	}

	/**
	 * 根据ICLSID获取某一影像类型的附属影像类型存储策略信息
	 * @param iclsId
	 * @return
	 * @throws SinoImageException
	 */
	public List<Map<String, String>> getImgClsCEStrategyByIclsID(String iclsId) throws SinoImageException {
		/** 用于保存影像类型的所有的存储策略 */
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		/** 校验参数是否为空 */
		if (StringUtils.hasText(iclsId)) {
			/** 查找影像类型存储策略信息  */
			for (Map<String, String> imgClsCEStrategy : imgclsCEStrategy.values()) {
				// Scans every strategy. A class may have several, so all matches are collected; a
				// strategy with no ICLSID value never matches, and no match gives an empty list.
				if ((iclsId.equals(imgClsCEStrategy.get("ICLSID")))) {
					list.add(imgClsCEStrategy);
				}
			}
			return list;
		} else {
			// A blank class ID ends in this exception instead of an empty list.
			throw new SinoImageException("Ecode", new Throwable("\u53c2\u6570\u4e3a\u7a7a!"));
		}
	}
	
	/**
	 * 设置影像类型的存储策略
	 * @param imgclsCEStrategy 影像类存储策略
	 */
	public void setImgclsCEStrategy(Map<String, Map<String, String>> imgclsCEStrategy) {
		// Replaces the map reference, so later lookups and updates use the caller's map.
		this.imgclsCEStrategy = imgclsCEStrategy;
	}

	/**
	 * 获取CE存储服务器信息
	 * @return ceStorageDes
	 */
	public Map<String, Map<String, String>> getCeStorageDes() {
		// Returns the live server map, shared with updateCEStorageDes.
		return ceStorageDes;
	}
	/**
	 * 根据存储服务器ID，获取CE存储服务器信息
	 * @param storeID 存储服务器ID
	 * @return
	 */
	public Map<String, String> getCeStorageDesByID(String storeID) {
		/** 根据存储服务器ID，获取CE存储服务器信息 */
		return ceStorageDes.get(storeID);
	}
	/**
	 * 设置CE存储服务器信息
	 * @param ceStorageDes CE存储服务器信息
	 */
	public void setCeStorageDes(Map<String, Map<String, String>> ceStorageDes) {
		// Public overload that replaces the map; the private no-argument method of the same name
		// is the loader used by the constructor.
		this.ceStorageDes = ceStorageDes;
	}
	/**
	 * 从配置管理服务中心获取CE存储服务器信息
	 */
	private void setCeStorageDes() {
		try {
			/** 调用配置管理服务获取所有存储服务器信息 */
			List ceStorageDesList = wsProxy.getAllCEStore();
			// A non-String entry throws here. The catch below then stops the load, so only servers
			// put before it stay. Entries that are null, empty or the literal text "null" are
			// skipped.
			for (Object object : ceStorageDesList) {
				if (!(object instanceof String)) {
					/** 配置管理服务返回的信息不是String类型 则抛出异常 */
					throw new SinoImageException("", "\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u8fd4\u56de\u7684\u4fe1\u606f\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e");
				}
				/** 将返回的信息转换为String */
				String xmlStr = (String) object;
				_log.debug(">>>>>>>>>\u83b7\u53d6\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u6240\u5b58\u50a8\u5b9a\u4e49\u4fe1\u606f\u4e3a [ " + xmlStr + " ]");
				/** 校验返回的信息是否为空 */
				if ((xmlStr != null) && !("".equals(xmlStr)) && !("null".equals(xmlStr))) {
					/** 将配置管理服务中读取的数据转换为Document对象 */
					Document document = DocumentHelper.parseText(xmlStr);
					/** 将Document中的数据转换为Map<String,String> */
					Map<String, String> cestorageDes = XMLParseOption.xml2Map(document);
					/** 以存储服务器ID为关键字,将存储服务器信息放入Map<String, Map<String, String>> */
					ceStorageDes.put(cestorageDes.get("STOREID"), cestorageDes);
				}
			}
		} catch (SinoImageException e1) {
			e1.printStackTrace();
		} catch (DocumentException doce) {
			doce.printStackTrace();
		}
	}
	/**
	 * 更新CE存储服务器信息
	 * @param xmlStr CE存储服务器信息
	 */
	public void updateCEStorageDes(String xmlStr) {
		// No blank check is done here; a parse failure is printed and leaves the map unchanged.
		try {
			/** 将配置管理服务中读取的数据转换为Document对象 */
			Document document = DocumentHelper.parseText(xmlStr);
			/** 将Document中的数据转换为Map<String,String> */
			Map<String, String> storage = XMLParseOption.xml2Map(document);
			/** 判断获取的存储服务器是更新操作还是删除存储服务器操作 */
			if (storage.size() == 1) {
				/** 删除存储服务器信息 */
				ceStorageDes.remove(storage.get("STOREID"));
			} else {
				/** 更新存储服务器信息 */
				ceStorageDes.put(storage.get("STOREID"), storage);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 从配置管理服务中心加载影像类型的存储策略
	 */
	private void setImgclsCEStrategy() {
		// Unlike the server loader, non-String entries are skipped silently, while a parse error
		// still stops the rest of the list.
		try {
			/** 调用配置管理服务获取影像类型存储策略信息 */
			List clsCEStrategyList = wsProxy.getCEStrategy();
			for (Object object : clsCEStrategyList) {
				if (object instanceof String) {
					/** 将返回的信息转换为String */
					String xmlStr = (String) object;
					/** 校验返回的信息是否为空 */
					if ((xmlStr != null) && !("".equals(xmlStr)) && !("null".equals(xmlStr))) {
						/** 将配置管理服务中读取的数据转换为Document对象 */
						Document document = DocumentHelper.parseText(xmlStr);
						/** 将Document中的数据转换为Map<String,String> */
						Map<String, String> ceStrategyMap = XMLParseOption.xml2Map(document);
						/** 以影像类型存储策略ID为关键字,将影像类型存储策略信息放入Map<String, Map<String, String>> */
						imgclsCEStrategy.put(ceStrategyMap.get("ICLSCEID"), ceStrategyMap);
					}
				}
			}
		} catch (SinoImageException e1) {
			e1.printStackTrace();
		} catch (DocumentException doce) {
			doce.printStackTrace();
		}
	}
	
	/**
	 * Applies one pushed strategy message; a map with exactly one entry deletes by its ICLSCEID,
	 * and any other map is stored under that ID.
	 */
	public void updateImgclsCEStrategy(String xmlStr) {
		LazySingleton.getInstance();
		if (LazySingleton.loadImgclsCEStoragy == null) {
			// With no singleton object present, this instance's strategies are replaced by a new
			// empty map before the message is applied.
			imgclsCEStrategy = new HashMap<String, Map<String, String>>();
		} else {
			LazySingleton.getInstance();
			// Sharing the singleton's map reference makes the following put or remove visible
			// through that object.
			imgclsCEStrategy = LazySingleton.loadImgclsCEStoragy.imgclsCEStrategy;
		}
		try {
			/** 将配置管理服务中读取的数据转换为Document对象 */
			Document document = DocumentHelper.parseText(xmlStr);
			/** 将Document中的数据转换为Map<String,String> */
			Map<String, String> iclsCEStrategy = XMLParseOption.xml2Map(document);
			/** 判断获取的影像类型存储策略信息是更新操作还是删除影像类型存储策略信息操作 */
			if (iclsCEStrategy.size() == 1) {
				/** 根据影像类型存储策略ID删除存储策略信息 */
				imgclsCEStrategy.remove(iclsCEStrategy.get("ICLSCEID"));
			} else {
				/** 根据影像类型存储策略ID更新存储策略信息 */
				imgclsCEStrategy.put(iclsCEStrategy.get("ICLSCEID"), iclsCEStrategy);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
}
