/*
 * STAND-IN: the configuration centre, another system that cannot be had. A small SOAP service with
 * the node's own IWSService contract that answers OPER_11..OPER_18 (cestore_oper .. nodeiclstask)
 * as SyncConsoleProxyImpl expects: "SUCCESS<<::>>" + ConversionTools.serializer(records), the
 * records taken from a data file (stubs/console/console-data.txt). Each data line is
 * "<operation> <compact flat XML record>"; "@localIP@" and "@runDir@" in it are replaced by the
 * system properties console.localIP (default: this machine's first non-loopback address) and
 * console.runDir (default: run). A request with QUY_STYPE=QUY_ALL gets every record of its
 * operation; any other request gets the records whose fields equal the request's fields.
 * Run: java standin.ConfigCentre <address> <data file>
 */
package standin;

import cn.net.dorrifen.remoting.common.ConversionTools;
import cn.net.dorrifen.remoting.service.IWSService;
import cn.net.dorrifen.util.GetIpUtil;
import cn.net.dorrifen.util.XMLParseOption;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class ConfigCentre {

	/** IWSService method name -> operation of the data file */
	private static final Map<String, String> OPERATIONS = new HashMap<String, String>();
	/** Requests answered with one record (a String) rather than a list (String[]) */
	private static final List<String> SINGLE = Arrays.asList("OPER_12:ICLSID", "OPER_14:NODEIP",
			"OPER_16:ICLSID");

	static {
		String[] names = { "cestore_oper", "imgclass_oper", "iclstore", "nodeinfo", "fspath", "nodeicls", "task",
				"nodeiclstask" };
		for (int i = 0; i < names.length; i++) {
			OPERATIONS.put(names[i], "OPER_" + (11 + i));
		}
	}

	private final Map<String, List<String>> records = new HashMap<String, List<String>>();

	public ConfigCentre(String data) {
		String localIP = System.getProperty("console.localIP", GetIpUtil.getFirstNoLoopbackAddress());
		String runDir = System.getProperty("console.runDir", "run");
		for (String line : data.split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			String record = line.substring(space + 1).trim().replace("@localIP@", localIP).replace("@runDir@", runDir);
			List<String> list = records.get(line.substring(0, space));
			if (list == null) {
				list = new ArrayList<String>();
				records.put(line.substring(0, space), list);
			}
			list.add(record);
		}
	}

	/** Answers one request of the given operation, as the configuration centre would. */
	public String answer(String oper, String request) {
		try {
			Map<String, String> query = XMLParseOption.xml2Map(DocumentHelper.parseText(request));
			List<String> found = new ArrayList<String>();
			List<String> all = records.get(oper);
			for (String record : all == null ? new ArrayList<String>() : all) {
				if ("QUY_ALL".equals(query.get("QUY_STYPE")) || matches(query, record)) {
					found.add(record);
				}
			}
			boolean single = false;
			for (String key : query.keySet()) {
				single |= SINGLE.contains(oper + ":" + key);
			}
			Object result = single ? (found.isEmpty() ? "" : found.get(0)) : found.toArray(new String[0]);
			return IWSService.SUCCESS + "<<::>>" + ConversionTools.serializer(result);
		} catch (DocumentException e) {
			return IWSService.FALSE + "<<::>>" + e.getMessage();
		}
	}

	private static boolean matches(Map<String, String> query, String record) throws DocumentException {
		Map<String, String> fields = XMLParseOption.xml2Map(DocumentHelper.parseText(record));
		for (Map.Entry<String, String> entry : query.entrySet()) {
			if (!entry.getValue().equals(fields.get(entry.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/** Publishes the stand-in at address (e.g. http://127.0.0.1:9190/console/dataservice). */
	public Server publish(String address) {
		IWSService service = (IWSService) Proxy.newProxyInstance(IWSService.class.getClassLoader(),
				new Class<?>[] { IWSService.class }, (proxy, method, args) -> {
					String oper = OPERATIONS.get(method.getName());
					if (oper == null) {
						throw new UnsupportedOperationException(method.getName());
					}
					return answer(oper, ((String[]) args[0])[0]);
				});
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setServiceClass(IWSService.class);
		factory.setServiceBean(service);
		factory.setAddress(address);
		return factory.create();
	}

	public static void main(String[] args) throws IOException {
		String data = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		new ConfigCentre(data).publish(args[0]);
		System.out.println("configuration centre stand-in listening at " + args[0]);
	}
}
