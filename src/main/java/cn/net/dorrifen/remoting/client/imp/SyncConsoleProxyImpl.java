/*
 * Turns each configuration query into a small XML request, sends it through an injected IWSClient
 * to the console URL read from configuration, and decodes the reply. Every query method builds a
 * document, logs its XML and calls serviceConnect with one OPERATIONS name. It then passes the raw
 * reply to one of two decoders, which split off a status, compare it with IWSClient.SUCCESS and
 * deserialize the payload with ConversionTools. The whole-set requests share one body from
 * getAllStr, while single-item requests send identifying child elements to the same operation.
 * setWsclient must be called before any query, because wsclient starts out null.
 */
package cn.net.dorrifen.remoting.client.imp;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.ReadSinoConfig;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.remoting.client.IWSClient;
import cn.net.dorrifen.remoting.common.ConversionTools;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XmlParseUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SyncConsoleProxyImpl implements ISyncConsoleProxy {

	private Logger _log = Logger.getLogger(SyncConsoleProxyImpl.class);

	/**
	 * Transport used by every query method; it is only assigned through setWsclient.
	 */
	private IWSClient wsclient;

	private String WSURL;

	/**
	 * WSURL is captured once here from the Sino config bean and reused for every request this
	 * instance sends.
	 */
	public SyncConsoleProxyImpl() {
		this.WSURL = ReadSinoConfig.getSinoConfigBean().getConsoleURL();
	}

	public void setWsclient(IWSClient wsclient) {
		this.wsclient = wsclient;
	}

	// 获取所有影像类型配置信息
	@Override
	public List getAllImgClass() throws SinoImageException {
		// OPER_12 receives the shared QUY_ALL body and returns every image class; getImgClass
		// sends an ICLSID element to the same operation and decodes a single string instead.
		Document doc = getAllStr();
		_log.info("getAllImgClass ||| 为获取影像类型信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_12.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 根据ID获取指定影像类型配置信息
	@Override
	public String getImgClass(String imgClsID) throws SinoImageException {
		// Rejects null, empty and any ID ending in "null", so a value such as "abcnull" also fails
		// with SINO-20711 before a request is built.
		if (imgClsID == null || imgClsID.equals("") || imgClsID.endsWith("null")) {
			throw new SinoImageException("SINO-20711", "加载影像类型信息时异常。请求参数-【imgClsID=" + imgClsID + "】");
		}

		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "ICLSID", imgClsID);
		_log.info("getImgClass ||| 为获取影像类型信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_12.name(), doc.asXML());
		return processWsStr2Str(wsStr);
	}

	// 获取所有内容存储策略配置
	@Override
	public List getAllCEStore() throws SinoImageException {
		// OPER_11 with the QUY_ALL body; the reply payload must deserialize to a String array.
		Document doc = getAllStr();
		_log.info("getAllCEStore ||| 为获取所有内容存储策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_11.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取所有影像类型内容存储配置
	@Override
	public List getCEStrategy() throws SinoImageException {
		// Uses the same OPER_13 as getCEStrategyByImgcls; the QUY_ALL body, rather than an ICLSID
		// element, selects the full list.
		Document doc = getAllStr();
		_log.info("getCEStrategy ||| 为获取影像类型内容存储策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_13.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 根据影像类型ID获取内容存储策略信息
	@Override
	public List getCEStrategyByImgcls(String imgClsID) throws SinoImageException {
		if (imgClsID == null || imgClsID.equals("") || imgClsID.endsWith("null")) {
			throw new SinoImageException("SINO-20711", "根据影像类型ID获取内容存储策略信息时参数异常，请求参数-【imgClsID="
					+ imgClsID + "】");
		}
		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "ICLSID", imgClsID);
		_log.info("getCEStrategyByImgcls ||| 根据影像类型ID获取内容存储策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_13.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取所有缓存节点信息
	@Override
	public List getAllNodeInfo() throws SinoImageException {
		// OPER_14 is shared with getNodeInfo, which narrows the query with NODEIP, NODESOCKET and
		// NODEHTTP elements.
		Document doc = getAllStr();
		_log.info("getAllNodeInfo ||| 为获取所有缓存节点信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_14.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取指定缓存节点信息
	@Override
	public String getNodeInfo(String node_IP, String node_Socket,
			String node_Http) throws SinoImageException {
		// All three values must pass StringUtils.hasText, and the message includes each of them so
		// the failing one can be seen.
		if (!StringUtils.hasText(node_IP) || !StringUtils.hasText(node_Socket)
				|| !StringUtils.hasText(node_Http)) {
			throw new SinoImageException("SINO-20711",
					"加载节点信息时参数异常。请求参数-【node_IP=" + node_IP + "】【nodeSocket="
							+ node_Socket + "】【node_Http" + node_Http + "】");
		}

		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "NODEIP", node_IP);
		XmlParseUtil.addSonElement(rootElement, "NODESOCKET", node_Socket);
		XmlParseUtil.addSonElement(rootElement, "NODEHTTP", node_Http);
		_log.info("getNodeInfo ||| 为获取指定缓存节点信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_14.name(), doc.asXML());
		return processWsStr2Str(wsStr);
	}

	// 获取配置的存储路径信息列表
	@Override
	public List getAllStorageDes() throws SinoImageException {
		Document doc = getAllStr();
		_log.info("getAllStorageDes ||| 为获取所有缓存存储策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_15.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取本节点指定影像类型的存储策略
	@Override
	public String getStorageStrategy(String iclsID) throws SinoImageException {
		if (iclsID == null || iclsID.equals("") || iclsID.endsWith("null")) {
			throw new SinoImageException("SINO-20711",
					"为获取当前节点指定影像类型的存储策略时参数异常，请求参数-【iclsID=" + iclsID + "】");
		}
		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		// NODEID is taken from StaticConfigParameter.nodeID rather than from the caller, and is
		// sent together with ICLSID.
		XmlParseUtil.addSonElement(rootElement, "NODEID",
				StaticConfigParameter.nodeID);
		XmlParseUtil.addSonElement(rootElement, "ICLSID", iclsID);
		_log.info("getStorageStrategy ||| 为获取当前节点指定影像类型的存储策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_16.name(), doc.asXML());
		return processWsStr2Str(wsStr);
	}

	// 获取本节点所有影像类型的存储策略列表
	@Override
	public List getAllStorageStrategy() throws SinoImageException {
		// Sends only NODEID to OPER_16, without ICLSID, and decodes a list where
		// getStorageStrategy decodes one string.
		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "NODEID",
				StaticConfigParameter.nodeID);
		_log.info("getAllStorageStrategy ||| 为获取当前节点所有影像类型的存储策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_16.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取所有的定时作业列表
	@Override
	public List getAllTaskDes() throws SinoImageException {
		// OPER_17 with the QUY_ALL body returns every scheduled job definition as a String array.
		Document doc = getAllStr();
		_log.info("getAllTaskDes ||| 为获取所有定时作业定义信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_17.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取本节点指定影像类型定时作业策略列表
	@Override
	public List getTaskStrategy(String iclsID) throws SinoImageException {
		// Applies the same null, empty and "null"-suffix check as the other ID parameters, but the
		// message carries only the parameter value.
		if (iclsID == null || iclsID.equals("") || iclsID.endsWith("null")) {
			throw new SinoImageException("SINO-20711", "请求参数-【iclsID=" + iclsID
					+ "】");
		}
		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "NODEID",
				StaticConfigParameter.nodeID);
		XmlParseUtil.addSonElement(rootElement, "ICLSID", iclsID);
		_log.info("getTaskStrategy ||| 为获取当前节点指定影像类型的定时作业策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_18.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	// 获取本节点所有影像类型的定时作业策略列表
	@Override
	public List getAllTaskStrategy() throws SinoImageException {
		// Like getAllStorageStrategy, only NODEID goes to OPER_18; getTaskStrategy adds ICLSID,
		// and both decode a list.
		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "NODEID",
				StaticConfigParameter.nodeID);
		_log.info("getAllTaskStrategy ||| 为获取当前节点所有影像类型的定时作业策略信息发出的报文 ||| " + doc.asXML());
		String wsStr = wsclient.serviceConnect(WSURL, IWSClient.OPERATIONS.OPER_18.name(), doc.asXML());
		return processWsStr2List(wsStr);
	}

	/**
	 * Builds the shared body for whole-set queries: the root element with one QUY_STYPE child set
	 * to QUY_ALL, created fresh on each call.
	 */
	private Document getAllStr() {
		Document doc = XmlParseUtil.createDocument();
		Element rootElement = XmlParseUtil.addDocRootElement(doc);
		XmlParseUtil.addSonElement(rootElement, "QUY_STYPE", "QUY_ALL");
		return doc;
	}
	
	private List processWsStr2List(String wsStr) throws SinoImageException {
		// The reply is trimmed and then split with String.split, which reads SPLITOR as a regular
		// expression and drops trailing empty parts. A reply made of SUCCESS followed only by
		// SPLITOR therefore yields one part and raises SINO-20712.
		String[] wsStrArray = wsStr.trim().split(IWSClient.SPLITOR);
		if (wsStrArray.length > 1) {
			if (wsStrArray[0].equals(IWSClient.SUCCESS)) {
				// Only index 1 is deserialized, and any further parts are ignored. Arrays.asList
				// returns a fixed-size list backed by the array, so callers cannot add or remove
				// elements.
				String[] strs = (String[]) ConversionTools.deserializer(wsStrArray[1]);
				return Arrays.asList(strs);
			} else {
				// A status was present but did not equal IWSClient.SUCCESS; the full reply goes
				// into the SINO-20713 message.
				throw new SinoImageException("SINO-20713", "返回结果-wsStr=" + wsStr);
			}
		} else {
			throw new SinoImageException("SINO-20712", "返回结果-wsStr=" + wsStr);
		}
	}

	private String processWsStr2Str(String wsStr) throws SinoImageException {
		// Unlike processWsStr2List, the reply is not trimmed, so leading whitespace makes the
		// status differ from SUCCESS and raises SINO-20713; the payload must deserialize to a
		// String.
		String[] wsStrArray = wsStr.split(IWSClient.SPLITOR);
		if (wsStrArray.length > 1) {
			if (wsStrArray[0].equals(IWSClient.SUCCESS)) {
				return (String) ConversionTools.deserializer(wsStrArray[1]);
			} else {
				throw new SinoImageException("SINO-20713", "返回结果-wsStr=" + wsStr);
			}
		} else {
			throw new SinoImageException("SINO-20712", "返回结果-wsStr=" + wsStr);
		}
	}

	public static void main(String[] arg) {
		// Standalone run of the reply format: it prints the part after the first SPLITOR match,
		// labelled SUCCESS or FALSE by whether the string starts with IWSClient.SUCCESS, not by
		// the exact match the decoders use.
		String wsStr="1123213<<::>>11111111111111111111";
		if (wsStr.startsWith(IWSClient.SUCCESS)) {
			wsStr = wsStr.split(IWSClient.SPLITOR)[1];
			System.out.println("SUCCESS:" + wsStr);
		} else {
			System.out.println("FALSE:"
					+ wsStr.split(IWSClient.SPLITOR)[1]);
		}

	}
}
