/*
 * Calls the migrateBatches web service once through a CXF JAX-WS proxy and prints its string
 * result.
 */
package test;

import cn.net.dorrifen.remoting.service.IWSService;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/**
 * 功能：属于IWSService接口的测试类 
 */
public class TestWs {
	
	public static void main(String[] args){
		
		JaxWsProxyFactoryBean bean = new JaxWsProxyFactoryBean();
		bean.setServiceClass(IWSService.class);
		
		String webserviceUrl ="http://203.0.113.3:9080/sinoimage-cache/wsservice/dataservice?wsdl";
		bean.setAddress(webserviceUrl);
		// create() builds the proxy from the service class and address, so both must be set before
		// this call.
		IWSService ws = (IWSService) bean.create();
		String r = ws.migrateBatches("2452000065261000ASYNCA14070217412313");
		System.out.println(r);
		
	}

}
