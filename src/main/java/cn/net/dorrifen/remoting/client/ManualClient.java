/*
 * Sends a message to the response centre's web service through a CXF JAX-WS proxy. The service
 * address is other_manResponseUrl in sinoConfig.properties. The outcome is only logged, never
 * thrown.
 */
package cn.net.dorrifen.remoting.client;

import cn.net.dorrifen.nbgl.webservice.service.NbglService;
import cn.net.dorrifen.util.PropertyUtil;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.log4j.Logger;

public class ManualClient {
	private static Logger log = Logger.getLogger(ManualClient.class);

	/**
	 * 向响应中心发送消息
	 * 
	 * @param msg
	 */
	public static void response(String msg) {
		// Read before the try so the address can appear in both the success and failure log lines.
		String url = PropertyUtil.getProperty("sinoConfig.properties", "other_manResponseUrl");
		try {
			// 设置超时时间
			long timeout = 3 * 60 * 1000;
			// 设置接口
			JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
			factory.setServiceClass(NbglService.class);
			factory.setAddress(url);
			NbglService service = (NbglService) factory.create();
			// 关键步骤，设置超时时间
			HTTPConduit conduit = null;
			Client client = ClientProxy.getClient(service);
			if (client != null) {
				conduit = (HTTPConduit) client.getConduit();
				HTTPClientPolicy policy = new HTTPClientPolicy();
				policy.setConnectionTimeout(timeout);
				policy.setReceiveTimeout(timeout);
				conduit.setClient(policy);
			}
			// Blocks for up to the receive timeout while the remote call runs.
			service.centerTaskMod(msg);
			conduit.close();
			log.info("向url=【" + url + "】发送消息msg=【" + msg + "】成功。");
		} catch (Exception e) { // 错误处理
			log.info("向url=【" + url + "】发送消息msg=【" + msg + "】失败。");
		}
	}

}
