/*
 * Sends one fixed message to a SOAP endpoint through a CXF JAX-WS proxy built from the NbglService
 * interface. Connect and receive timeouts are set on the proxy's HTTP conduit before the call. Any
 * exception from building the proxy, sending or closing is caught and logged as a failure, so
 * migrate never throws.
 */
package cn.net.dorrifen.nbgl.webservice.service;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.log4j.Logger;

public class TestCXF {

	private static Logger log = Logger.getLogger(TestCXF.class);

	/**
	 * JAXWS方式调用
	 */
	public static void migrate() {

		String url = "http://203.0.113.10:8080/nbgl/services/dataservice?wsdl";
		String msg = "S01,2450000065034000TEST0014061909482704";
		try {

			// 3 * 60 * 1000 = 180000 ms, so three minutes, used for both the connection and the
			// receive timeout.
			long timeout = 3 * 60 * 1000L;
			// 代理工厂
			JaxWsProxyFactoryBean jaxWsProxyFactoryBean = new JaxWsProxyFactoryBean();
			// 设置服务接口和代理地址
			jaxWsProxyFactoryBean.setServiceClass(NbglService.class);
			jaxWsProxyFactoryBean.setAddress(url);

			// 创建一个代理接口实现
			NbglService client = (NbglService) jaxWsProxyFactoryBean.create();

			HTTPConduit conduit = null;

			Client proclient = ClientProxy.getClient(client);
			// 通过policy来设置超时时长

			if (proclient != null) {

				conduit = (HTTPConduit) proclient.getConduit();
				HTTPClientPolicy policy = new HTTPClientPolicy();
				policy.setConnectionTimeout(timeout);
				policy.setReceiveTimeout(timeout);
				// The policy is set on the conduit before centerTaskMod so the call uses these
				// timeouts.
				conduit.setClient(policy);

			}

			// 发送消息
			client.centerTaskMod(msg);
			conduit.close();
			log.info("向url=【" + url + "】发送消息msg=【" + msg + "】成功。");
		} catch (Exception e) {
			log.error("向url=【" + url + "】发送消息msg=【" + msg + "】失败。", e);
		}

	}

	public static void main(String[] args) {

		TestCXF.migrate();

	}

}
