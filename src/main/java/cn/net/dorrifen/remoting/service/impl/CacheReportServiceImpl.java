/*
 * Answers the console's node report requests by building small XML documents with XmlParseUtil and
 * returning their text. nodestate and noderesource read local state: node info, the run flag, JVM
 * memory, system load and disk space per storage root. batchmigincrement and batchsum share
 * batchCounts, which pulls numbers out of sinoImageService's batch statistics for each image
 * class. batchincrement reports the process-wide add and delete counters and then clears them.
 */
package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.console.LazySingleton;
import cn.net.dorrifen.init.console.LoadNodeInfo;
import cn.net.dorrifen.remoting.service.ICacheReportService;
import cn.net.dorrifen.service.ISinoImageService;
import cn.net.dorrifen.util.CountMethodUtil;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XmlParseUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class CacheReportServiceImpl implements ICacheReportService {

	@Override
	public String nodestate() throws SinoImageException {
		Document doc = XmlParseUtil.createDocument();
		Element root = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElementFromMap(root, StaticConfigParameter.getCurrentNodeInfo());
		XmlParseUtil.addSonElement(root, "NODERUN", LoadNodeInfo.nodeIsRun ? "1" : "0");
		return doc.asXML();
	}

	@Override
	public String batchincrement(String xmlStr) throws SinoImageException {
		// 自上次上报以来的批次增减数，读取后清零(同 CacheLogServiceImpl)
		Document doc = XmlParseUtil.createDocument();
		Element root = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(root, "ADDCOUNT", String.valueOf(CountMethodUtil.getCount(MsgConstant.ADD_METHOD_COUNT)));
		XmlParseUtil.addSonElement(root, "DELCOUNT", String.valueOf(CountMethodUtil.getCount(MsgConstant.DEL_METHOD_COUNT)));
		CountMethodUtil.cleanCount(MsgConstant.ADD_METHOD_COUNT);
		CountMethodUtil.cleanCount(MsgConstant.DEL_METHOD_COUNT);
		return doc.asXML();
	}

	@Override
	public String batchmigincrement(String xmlStr) throws SinoImageException {
		// Reports only the fourth and fifth numbers of each class's statistics, under the tag
		// names given in the same order.
		return batchCounts(xmlStr, new String[] { "SYNCCOUNT", "FAILCOUNT" }, 3, 4);
	}

	@Override
	public String batchsum(String xmlStr) throws SinoImageException {
		return batchCounts(xmlStr, new String[] { "BATCHCOUNT", "IMGCOUNT", "UNSYNCCOUNT", "SYNCCOUNT", "FAILCOUNT" },
				0, 1, 2, 3, 4);
	}

	/**
	 * 按请求中的影像类型(ICLSID，缺省为本节点的全部影像类型)统计批次，取 batchCount 的第 index 个数值
	 * (批次总数、文件总数、未同步数、同步成功数、同步失败数)
	 */
	private String batchCounts(String xmlStr, String[] names, int... index) throws SinoImageException {
		List<String> iclsIds = new ArrayList<String>();
		try {
			if (StringUtils.hasText(xmlStr)) {
				// Each ICLSID child of the request root adds one class. A blank request, or one
				// without such children, falls back to the default set below.
				for (Object ele : XmlParseUtil.string2Document(xmlStr).getRootElement().elements("ICLSID")) {
					iclsIds.add(((Element) ele).getText());
				}
			}
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}
		if (iclsIds.isEmpty()) {
			// The default set is the keys of the loaded storage strategy map.
			iclsIds.addAll(LazySingleton.getInstance().loadStorageStrategy.getStorageStrategy().keySet());
		}
		ISinoImageService service = (ISinoImageService) SpringContextHelper.getBean("sinoImageService");
		Document doc = XmlParseUtil.createDocument();
		Element root = XmlParseUtil.addDocRootElement(doc);
		for (String iclsId : iclsIds) {
			// Each run of non-digits becomes one space, so a string such as "a12,b30;c0" yields
			// ["12","30","0"]. Digits inside labels would also count as numbers, and a position
			// beyond the array throws ArrayIndexOutOfBoundsException in the loop below.
			String[] counts = service.batchCount(StaticConfigParameter.nodeID, iclsId).replaceAll("[^0-9]+", " ").trim().split(" ");
			Element icls = XmlParseUtil.addChildElement(root, "ICLS");
			XmlParseUtil.addSonElement(icls, "ICLSID", iclsId);
			for (int i = 0; i < names.length; i++) {
				// names[i] is paired with counts[index[i]], so index needs at least as many
				// entries as names.
				XmlParseUtil.addSonElement(icls, names[i], counts[index[i]]);
			}
		}
		return doc.asXML();
	}

	@Override
	public String noderesource(String xmlStr) throws SinoImageException {
		Runtime runtime = Runtime.getRuntime();
		Document doc = XmlParseUtil.createDocument();
		Element xmlRoot = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(xmlRoot, "MEMMAX", String.valueOf(runtime.maxMemory()));
		XmlParseUtil.addSonElement(xmlRoot, "MEMTOTAL", String.valueOf(runtime.totalMemory()));
		XmlParseUtil.addSonElement(xmlRoot, "MEMFREE", String.valueOf(runtime.freeMemory()));
		// getSystemLoadAverage returns a negative value where the platform cannot supply a load
		// average.
		XmlParseUtil.addSonElement(xmlRoot, "CPULOAD",
				String.valueOf(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
		// A sorted set reports each storage root once, in a stable order, even when many classes
		// share it.
		Set<String> roots = new TreeSet<String>();
		for (Map<String, String> strategy : LazySingleton.getInstance().loadStorageStrategy.getStorageStrategy().values()) {
			roots.add(strategy.get("LVROOTPATH"));
		}
		for (String root : roots) {
			File path = new File(root);
			Element disk = XmlParseUtil.addChildElement(xmlRoot, "DISK");
			XmlParseUtil.addSonElement(disk, "LVROOTPATH", path.getPath());
			// Both sizes are in bytes, and both are 0 when the path names no existing partition.
			XmlParseUtil.addSonElement(disk, "FREE", String.valueOf(path.getUsableSpace()));
			XmlParseUtil.addSonElement(disk, "TOTAL", String.valueOf(path.getTotalSpace()));
		}
		return doc.asXML();
	}
	
	@Override
	public String other_oper(String xmlStr) throws SinoImageException {
		return null;
	}

}
