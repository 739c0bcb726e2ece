/*
 * Performs every remote call for the client proxies. serviceConnect builds a new Apache CXF JAX-WS
 * proxy for IWSService at the given URL and puts long timeouts on its HTTP conduit. It then maps
 * the operation name to one service method and closes the conduit before returning. No proxy or
 * connection is kept between calls; the only shared state is the timeout constant.
 */
package cn.net.dorrifen.remoting.client.imp;

import cn.net.dorrifen.remoting.client.IWSClient;
import cn.net.dorrifen.remoting.service.IWSService;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class WSClientImpl implements IWSClient {

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes, applied both to connecting and to waiting
	 * for the response.
	 */
	private static final long timeout = 30*60*1000;
	
	/**
	 * For all operations, the first argument is always
	 * the URL of the endpoint, and the second argument is always
	 * the name of the operation. Depending on the operation, there
	 * may be additional optional parameters.
	 */
	@Override
	public String serviceConnect(String url, String oper, String... args){
		String result = null;
		
		// A new factory and proxy are created on every call, so concurrent callers share no client
		// object.
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(IWSService.class);
		factory.setAddress(url);
		
		IWSService service = (IWSService)factory.create();
		
		
		HTTPConduit conduit = null;
		// ClientProxy exposes the CXF client behind the generated proxy; its HTTPConduit takes the
		// timeout policy, which has to be in place before the remote method is invoked below.
		Client client = ClientProxy.getClient(service);
		if(client != null){
			conduit = (HTTPConduit)client.getConduit();
			HTTPClientPolicy policy = new HTTPClientPolicy();
			policy.setConnectionTimeout(timeout);
			policy.setReceiveTimeout(timeout);
			conduit.setClient(policy);
		}
		
		
		// The name must match an OPERATIONS constant exactly, or Enum.valueOf throws
		// IllegalArgumentException before any request is sent. A constant without a case here
		// leaves result null. The whole args array is forwarded as the varargs parameter of the
		// chosen method.
		switch (OPERATIONS.valueOf(oper)) {
		case OPER_00:
			result = service.db_oper(args);
			break;
		case OPER_01:
			result = service.db_add(args);
			break;
		case OPER_02:
			result = service.db_query(args);
			break;
		case OPER_03:
			result = service.db_update(args);
			break;
		case OPER_04:
			result = service.db_delete(args);
			break;
		case OPER_05:
			result = service.db_queryimg(args);
			break;
		case OPER_06:
			result = service.db_add_breakpoint(args);
			break;
		case OPER_07:
			result = service.db_quy_breakpoint(args);
			break;
		case OPER_08:
			result = service.db_upd_breakpoint(args);
			break;
		case OPER_09:
			result = service.db_del_breakpoint(args);
			break;
		case OPER_10:
			result = service.db_batchcount(args);
			break;
		case OPER_11:
			result = service.cestore_oper(args);
			break;
		case OPER_12:
			result = service.imgclass_oper(args);
			break;
		case OPER_13:
			result = service.iclstore(args);
			break;
		case OPER_14:
			result = service.nodeinfo(args);
			break;
		case OPER_15:
			result = service.fspath(args);
			break;
		case OPER_16:
			result = service.nodeicls(args);
			break;
		case OPER_17:
			result = service.task(args);
			break;
		case OPER_18:
			result = service.nodeiclstask(args);
			break;
		case OPER_21:
			result = service.nodestate(args);
			break;
		case OPER_22:
			result = service.batchincrement(args);
			break;
		case OPER_23:
			result = service.batchmigincrement(args);
			break;
		case OPER_24:
			result = service.batchsum(args);
			break;
		case OPER_25:
			result = service.noderesource(args);
			break;
		case OPER_26:
			result = service.db_querysimage(args);
			break;
		case OPER_27:
			result = service.db_quebatchindex(args);
			break;
		case OPER_28:
			result = service.db_createtables(args);
			break;
		case OPER_29:
			result = service.db_q_tables_created(args);
			break;
			
		case OPER_30:
			result = service.db_queryformigerate(args);
			break;
		case OPER_99:
			result = service.other_oper(args);
			break;
		default:
			break;
		}

		// Closing releases this call's conduit; result is whatever the chosen service method
		// returned, possibly null.
		conduit.close();
		return result;
	}

	@Override
	public String[] serviceConnectDownArray(String url, String oper, String... args) {
		// 未实现，始终返回null
		return null;
	}

	public static void main(String... strings) {
		String result = null;

		// Standalone run against a local endpoint with the same proxy and timeout setup as
		// serviceConnect; it calls migrateBatches with one comma-separated string of two batch
		// identifiers and prints the reply.
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(IWSService.class);
		factory.setAddress("http://localhost:8080/sinoimage-cache/wsservice/dataService");
		IWSService service = (IWSService)factory.create();
		
		HTTPConduit conduit = null;
		Client client = ClientProxy.getClient(service);
		if(client != null){
			conduit = (HTTPConduit)client.getConduit();
			HTTPClientPolicy policy = new HTTPClientPolicy();
			policy.setConnectionTimeout(timeout);
			policy.setReceiveTimeout(timeout);
			conduit.setClient(policy);
		}
		
		result = service.migrateBatches("WD222000No001000TEST0014050811404901,WD222000No001000TEST0014050616353208");
		
		conduit.close();
		System.out.println(result);
	}
}
