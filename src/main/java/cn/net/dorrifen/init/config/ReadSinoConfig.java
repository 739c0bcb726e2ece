/*
 * Builds a settings bean from the sinoConfig.properties resource on the classpath. Fixed keys are
 * copied into the bean's setters, and every key starting with other_ goes into the bean's extra
 * map. Read failures are rethrown as unchecked exceptions.
 */
package cn.net.dorrifen.init.config;

import cn.net.dorrifen.domain.SinoConfigBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * 读取本地的SinoImage配置文件
 */
public class ReadSinoConfig 
{
	
	public static SinoConfigBean getSinoConfigBean()
	{
		SinoConfigBean scBean = new SinoConfigBean();
		
		Properties props = new Properties();
		// The resource name is resolved from the classpath root, not relative to this package.
		InputStream in = ReadSinoConfig.class.getClassLoader().getResourceAsStream("sinoConfig.properties");
		try 
		{
			props.load(in);
			in.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
			// The checked IOException is wrapped in a RuntimeException, so callers such as the
			// lazy getter get no bean at all rather than a half-filled one.
			throw new RuntimeException("客户端读取配置文件出错,错误信息==》"+e.getMessage());
		}
		in = null;
		scBean.setConsoleURL(props.getProperty("consoleURL"));
		scBean.setLocalIP(props.getProperty("localIP"));
		scBean.setLocalHttpPort(props.getProperty("localHttpPort"));
		scBean.setModifyLifeCycle(props.getProperty("modifyLifeCycle"));
		scBean.setSocketPort(props.getProperty("socketPort"));
		scBean.setConnectretrytimes(props.getProperty("connectretrytimes"));
		// These four keys are parsed as integers; a key that is missing or not numeric makes
		// Integer.parseInt throw NumberFormatException, which stops the whole load.
		scBean.setTransbuffersize(Integer.parseInt(props.getProperty("transbuffersize")));
		scBean.setRecvsocketbuffersize(Integer.parseInt(props.getProperty("recvsocketbuffersize")));
		scBean.setSendsocketbuffersize(Integer.parseInt(props.getProperty("sendsocketbuffersize")));
		scBean.setSocketMaxThreadPool(props.getProperty("socketMaxThreadPool"));
		scBean.setRequest_timeout(props.getProperty("request_timeout"));
		scBean.setConnection_timeout(props.getProperty("connection_timeout"));
		scBean.setTempDir(props.getProperty("tempDir"));
		scBean.setFlowControl(props.getProperty("flowControl"));
		scBean.setNowSyncRetry(Integer.parseInt(props.getProperty("nowSyncRetry")));
		scBean.setNowSyncThreadPool(Integer.parseInt(props.getProperty("nowSyncThreadPool")));
		scBean.setTranServer(props.getProperty("tranServer"));
		scBean.setCeCache(props.getProperty("ceCache"));
		
		//设置用户自定义的配置信息信息
		Iterator<Object> propsIter = props.keySet().iterator();
		while(propsIter.hasNext())
		{
			String key = (String)propsIter.next();
			// Keys keep their prefix when stored, so other_timeout is stored under other_timeout,
			// not timeout.
			if(key.startsWith("other_"))
			{
				scBean.putOther(key, props.getProperty(key));
			}
		}
		return scBean;
	}
	
	public static void main(String[] args) 
	{
		
		getSinoConfigBean();
	}
}
