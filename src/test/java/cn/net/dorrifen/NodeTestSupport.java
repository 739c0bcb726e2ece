/*
 * Base of the node tests. Its static block runs once when the class loads: it empties the working
 * folder HOME, sets the system properties the node reads, publishes the console data over HTTP on
 * loopback with the node's ports moved to 19085 and 19080, and gives the configuration read from
 * sinoConfig.properties, with the first non-loopback IP, to LoadSinoConfig. Two helpers then reach
 * the node: client() builds a SinoImageClient on those ports, and sendImage() sends one image over
 * a raw socket connection.
 */
package cn.net.dorrifen;

import cn.net.dorrifen.domain.SinoConfigBean;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.init.config.ReadSinoConfig;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.transport.client.TransportClient;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.XmlParseUtil;
import cn.net.dorrifen.util.GetIpUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.FileSystemUtils;

import standin.ConfigCentre;
import test.AbstractSinoTest;

/**
 * One node as the servlet host starts it (the spring-*.xml root context), with the configuration
 * centre stand-in on loopback; test ports and folders come from src/test/resources/sinoConfig.properties.
 */
public abstract class NodeTestSupport extends AbstractSinoTest {

	/**
	 * Absolute so that paths compared in tests match the paths the node builds from sino.home.
	 */
	protected static final File HOME = new File("target/it").getAbsoluteFile();
	protected static final String LOCAL_IP = GetIpUtil.getFirstNoLoopbackAddress();
	protected static final int SOCKET_PORT = 19085;

	static {
		try {
			// Emptied first so files of an earlier run, such as responses.txt that a sync test
			// waits for, cannot satisfy an assertion.
			FileSystemUtils.deleteRecursively(HOME);
			HOME.mkdirs();
			System.setProperty("sino.home", HOME.getPath());
			System.setProperty("sino.stubs", new File("stubs").getAbsolutePath());
			System.setProperty("java.util.PropertyResourceBundle.encoding", "ISO-8859-1");
			System.setProperty("console.runDir", HOME.getPath());
			// The closing < is part of each match, so only an exact value of 9085 or 9080 is
			// replaced.
			String data = new String(Files.readAllBytes(Paths.get("stubs/console/console-data.txt")),
					StandardCharsets.UTF_8).replace("<NODESOCKET>9085<", "<NODESOCKET>19085<")
							.replace("<NODEHTTP>9080<", "<NODEHTTP>19080<");
			new ConfigCentre(data).publish("http://127.0.0.1:19190/console/dataservice");
			// The IP is set before LoadSinoConfig takes the bean, so the node uses this address.
			SinoConfigBean config = ReadSinoConfig.getSinoConfigBean();
			config.setLocalIP(LOCAL_IP);
			LoadSinoConfig.setConfigBean(config);
		} catch (Exception e) {
			// A failure here fails class loading, so every test of a subclass fails with it.
			throw new IllegalStateException(e);
		}
	}

	/** A client of the node under test. */
	protected static SinoImageClient client() {
		return new SinoImageClient(LOCAL_IP, "19080", String.valueOf(SOCKET_PORT), HOME.getPath());
	}

	/** Sends one new image of a TEST batch announced with the given MD5 (F008) and answers the reply. */
	protected static String sendImage(String batchNo, File file, String md5) {
		// An empty IMGNO marks a new image, and ZIP_IMG 0 sends the file uncompressed.
		Map<String, String> map = new HashMap<String, String>();
		map.put(MsgConstant.BATCHNO, batchNo);
		map.put(MsgConstant.ICLSID, "TEST");
		map.put(MsgConstant.IMGNAME, file.getName());
		map.put(MsgConstant.IMGSIZE, String.valueOf(file.length()));
		map.put(MsgConstant.TELLERNO, "No001");
		map.put(MsgConstant.IMGNO, "");
		map.put(MsgConstant.IMGMD5, md5);
		map.put("ZIP_IMG", "0");
		// One connection per image, closed in finally even when sending throws.
		TransportClient tran = new TransportClient(LOCAL_IP, SOCKET_PORT);
		try {
			return tran.sendFile("TEST", XmlParseUtil.Document2String(XmlParseUtil.mapToDocument(map)), "000000", file);
		} finally {
			tran.close();
		}
	}
}
