/*
 * Maintains per-application version descriptor XML files on the classpath and compares them with
 * versions reported by clients. Stored and received documents share one shape: a root carrying a
 * version attribute, with file children whose name attribute maps to a version held in their text.
 * updateVersion reads a descriptor into a map, overwrites entries and writes it back. getNewFiles
 * compares a client document with the descriptor and replies with signed download links for newer
 * or missing files.
 */
package cn.net.dorrifen.util;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.ReadSinoConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

/**
 * 功能说明 影像客户端的版本信息管理 读取、更新
 */

@SuppressWarnings("deprecation")
public class VersionInfoUtil {
	/**
	 * 更新版本信息时不记录到版本信息文件中的文件名称
	 */
	private static String VERSION_FILE = "version.txt";
	//影像控件的版本信息描述文件名
	private static String VERSIONXML_FILE = "/versioninfo.xml";
	//印鉴控件版本信息描述文件名
	private static String SEALVERSION_FILE = "/sealversion.xml";
	private static String DEFAULTAPP = "IMGOCX";
	/**
	 * Keys are upper case, and lookups upper-case the incoming code first, so imgocx and IMGOCX
	 * reach the same descriptor.
	 */
	private static Map<String, String> appFileMap = new HashMap<String, String>();

	static {
		appFileMap.put(DEFAULTAPP, VERSIONXML_FILE);
		appFileMap.put("YANYIN", SEALVERSION_FILE);
	}

	/**
	 * 在应用对应的版本信息文件中，更新版本号
	 * 
	 * @param files
	 * @param version
	 */
	public static void updateVersion(List<String> files, String version,
			String appCode) {
		Document doc = openXML(appCode);
		Map<String, String> map = doc2Map(doc);
		for (String file : files) {
			map.put(file, version);
		}
		// version.txt is dropped after the merge, so it never reaches the descriptor even if it is
		// listed in files.
		map.remove(VERSION_FILE);
		// Rebuilding from the map discards the old root attributes and file order, which is why
		// the version attribute is set again.
		doc = map2Doc(map);
		doc.getRootElement().addAttribute("version", version);

		writeFile(doc.asXML(), appFileMap.get(appCode.toUpperCase()));
	}

	/**
	 * 入参receiveXML是xml格式的字符串，内容为前台上传到后台的已有控件文件名称与版本号
	 * 入参files是控件文件名称和版本号的map key-控件文件名称；value-控件版本号
	 * 
	 * 本方法先解析receiveXML，得到前台上传的控件文件名称和版本号map，与后台版本信息文件中的版本号进行比较；
	 * 存在大于前台控件版本号（或前台没有）的文件时，将其文件名称、版本号和下载地址写入返回的xml；
	 * 下载路径为配置的控件目录+应用编码+版本号+文件名，由DownloadSafetyUtil组装；
	 * 若后台版本号不大于前台版本号，则只返回版本号。
	 * **/
	public static String getNewFiles(String receiveXML, Map<String, String> files) {
		Document reDoc;
		try {
			// Null or blank input becomes an empty string, which fails to parse and is reported as
			// unconvertible XML.
			reDoc = parseReceivedXML(trim(receiveXML));
		} catch (DocumentException e) {
			throw new SinoImageException("", "接收到的xml无法转换为Document");
		}
		Element reRoot = reDoc.getRootElement();
		if (reRoot == null || reRoot.attributeValue("version") == null) {
			throw new SinoImageException("", "接收到的xml异常");
		}
		String version = reRoot.attributeValue("version");
		String appCode = reRoot.attributeValue("appcode");
		if (appCode == null || appCode.equals("")) {
			appCode = DEFAULTAPP;
		}
		Document verDoc = openXML(appCode);
		Element verRoot = verDoc.getRootElement();
		if (verRoot == null) {
			throw new SinoImageException("", "版本信息文件损坏，无法进行版本比较");
		}
		String tVer = verRoot.attributeValue("version");

		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("utf-8");
		Element root = doc.addElement("root");
		// Versions are compared as plain strings, so "2.0" beats "1.9". When the stored root
		// version is not greater than the client's, the reply holds only the root with that
		// version.
		root.addAttribute("version", tVer);
		// 前台版本不低于后台版本，没有文件需要下载
		if (tVer.compareTo(version) <= 0)
			return doc.asXML();

		Map<String, String> map = doc2Map(verDoc);
		Map<String, String> reMap = doc2Map(reDoc);
		Set<String> keys = map.keySet();
		files = new HashMap<String, String>();
		// A file missing from the client, or whose stored version string is greater, is collected
		// with the stored version; files that only the client has are ignored.
		for (String file : keys) {
			//前台没有该文件或前台文件版本小于后台文件版本时，需要更新
			if (reMap.get(file) == null) {
				files.put(file, map.get(file));
			} else {
				if (map.get(file).compareTo(reMap.get(file)) > 0)
					files.put(file, map.get(file));
			}
		}
		// The download path nests the configured base directory, the application code as received,
		// the file version and the file name; base /ver, code IMGOCX, version 1.2 and file a.ocx
		// give /ver/IMGOCX/1.2/a.ocx.
		String filePpath = ReadSinoConfig.getSinoConfigBean()
				.getOther().get("other_KJVerFilePath")
				+ File.separator + appCode;
		Element ele = null;
		Set<String> fileKeys = files.keySet();
		String ip = StaticConfigParameter.localIP;
		String port = StaticConfigParameter.localHttpPort;
		for (String file : fileKeys) {
			ele = DocumentHelper.createElement("file");
			ele.addAttribute("name", file);
			String fileVer = files.get(file);
			ele.addAttribute("version", fileVer);
			// 使用下载工具类后，添加此下载地址包含了下载所需信息
			String path = filePpath + File.separator + fileVer + File.separator
					+ file;
			// 对下载请求进行编码
			String enCodePath = DownloadSafetyUtil.downloadUrl(ip, port, path,
					false, "");
			// Unlike the stored descriptor, each reply file element carries its version as an
			// attribute and the encoded download URL as text.
			ele.addText(enCodePath);

			root.add(ele);
		}

		return doc.asXML();
	}

	/**
	 * 解析前台上传的xml，不允许DOCTYPE声明
	 */
	private static Document parseReceivedXML(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// With DOCTYPE forbidden, the reader rejects any document that declares one; a parser
			// lacking this feature raises SAXException, which is wrapped so callers see a
			// DocumentException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

	private static Document openXML(String appCode) {
		String fileName = appFileMap.get(appCode.toUpperCase());
		if (fileName == null || fileName.equals(""))
			throw new SinoImageException("", "系统不支持【" + appCode + "】的自动升级功能。");
		File file = new File(VersionInfoUtil.class.getResource(fileName)
				.getPath());
		Document doc = null;
		try {
			// A missing or zero-length descriptor yields an empty root document; the file is only
			// created here and gets content when writeFile runs.
			if (file.exists() && file.length() != 0) {
				SAXReader reader = new SAXReader();
				doc = reader.read(file);
			} else {
				file.createNewFile();
				doc = DocumentHelper.createDocument();
				doc.setXMLEncoding("UTF-8");
				doc.addElement("root");
			}
		} catch(DocumentException e) {
			throw new SinoImageException("","读取版本信息文件发生异常",e);
		} catch (IOException e) {
			throw new SinoImageException("","版本信息文件不存在，生成新文件时发生异常",e);
		}
		return doc;
	}

	private static Map<String, String> doc2Map(Document doc) {
		Map<String, String> map = new HashMap<String, String>();
		if (doc.getRootElement() == null)
			return map;
		// Only direct file children of the root are read, and a repeated name keeps its last
		// value.
		List<Element> nodeList = doc.getRootElement().selectNodes("file");
		for (Element element : nodeList) {
			map.put(element.attributeValue("name"), element.getStringValue());
		}
		return map;
	}

	private static Document map2Doc(Map<String, String> map) {
		if (map == null) {
			throw new SinoImageException("", "传入参数有误，应当为map");
		}
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		Element root = doc.addElement("root");
		List<Element> eles = elementFromMap(map);
		for (Element element : eles) {
			root.add(element);
		}
		return doc;
	}

	private static List<Element> elementFromMap(Map<String, String> param) {
		List<Element> es = new ArrayList<Element>();

		for (String key : param.keySet()) {
			Element element = new DefaultElement("file");
			element.addAttribute("name", key);
			element.addText(param.get(key));
			es.add(element);
		}
		return es;
	}

	public static void writeFile(String content) {
		writeFile(content, VERSIONXML_FILE);
	}

	private static void writeFile(String content, String fileName) {
		try {
			// FileWriter truncates the resource file, so the whole descriptor is replaced by
			// content.
			BufferedWriter output = new BufferedWriter(new FileWriter(
					VersionInfoUtil.class.getResource(fileName).getPath()));
			output.write(content);
			output.close();
		} catch (IOException e) {
			throw new SinoImageException("", "保存版本信息文件时发生异常", e);
		}
	}

	/**
	 * 去除多余的字符
	 * 
	 * @param str
	 * @return
	 */
	private static String trim(String str) {
		if (str == null || str.length() == 0)
			return "";
		return str.trim();
	}
}
