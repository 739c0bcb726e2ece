/*
 * Holder for local configuration values, filled through its setters; only some fields have
 * getters. Keys without a dedicated field go into the other map through putOther. The tranServer
 * flag is parsed from text as it is set.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地配置信息(sinoConfig.properties)
 */
public class SinoConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String consoleURL;
	private String localIP;
	private String localHttpPort;
	private String modifyLifeCycle;
	private String socketPort;
	private String connectretrytimes;
	/**
	 * Buffer sizes are ints and default to 0 until their setters run.
	 */
	private int transbuffersize;
	private int recvsocketbuffersize;
	private int sendsocketbuffersize;
	private String socketMaxThreadPool;
	private String request_timeout;
	private String connection_timeout;
	private String tempDir;
	private String flowControl;
	/**
	 * Defaults to 0 until set; the same holds for nowSyncThreadPool.
	 */
	private int nowSyncRetry;
	private int nowSyncThreadPool;
	/**
	 * Stored already parsed, so later reads need no string handling.
	 */
	private boolean tranServer;
	private String ceCache;
	/**
	 * Catch-all map for configuration keys with no dedicated field; it starts empty and is never
	 * null unless replaced elsewhere.
	 */
	private Map<String, String> other = new HashMap<String, String>();

	public String getConsoleURL() {
		return consoleURL;
	}

	public void setConsoleURL(String consoleURL) {
		this.consoleURL = consoleURL;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public String getLocalHttpPort() {
		return localHttpPort;
	}

	public void setLocalHttpPort(String localHttpPort) {
		this.localHttpPort = localHttpPort;
	}

	public void setModifyLifeCycle(String modifyLifeCycle) {
		this.modifyLifeCycle = modifyLifeCycle;
	}

	public String getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(String socketPort) {
		this.socketPort = socketPort;
	}

	public void setConnectretrytimes(String connectretrytimes) {
		this.connectretrytimes = connectretrytimes;
	}

	public void setTransbuffersize(int transbuffersize) {
		this.transbuffersize = transbuffersize;
	}

	public void setRecvsocketbuffersize(int recvsocketbuffersize) {
		this.recvsocketbuffersize = recvsocketbuffersize;
	}

	public void setSendsocketbuffersize(int sendsocketbuffersize) {
		this.sendsocketbuffersize = sendsocketbuffersize;
	}

	public void setSocketMaxThreadPool(String socketMaxThreadPool) {
		this.socketMaxThreadPool = socketMaxThreadPool;
	}

	public void setRequest_timeout(String request_timeout) {
		this.request_timeout = request_timeout;
	}

	public void setConnection_timeout(String connection_timeout) {
		this.connection_timeout = connection_timeout;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public void setFlowControl(String flowControl) {
		this.flowControl = flowControl;
	}

	public void setNowSyncRetry(int nowSyncRetry) {
		this.nowSyncRetry = nowSyncRetry;
	}

	public void setNowSyncThreadPool(int nowSyncThreadPool) {
		this.nowSyncThreadPool = nowSyncThreadPool;
	}

	/**
	 * 是否为(总行)传输服务：配置值为 "true" 时成立
	 */
	public boolean getTranServer() {
		return tranServer;
	}

	public void setTranServer(String tranServer) {
		// Boolean.parseBoolean ignores case, so "TRUE" and "true" give true, while null, "yes" or
		// "1" give false.
		this.tranServer = Boolean.parseBoolean(tranServer);
	}

	public void setCeCache(String ceCache) {
		this.ceCache = ceCache;
	}

	/**
	 * Returns the live map, so entries added through the result become part of this configuration.
	 */
	public Map<String, String> getOther() {
		return other;
	}

	/**
	 * A repeated key overwrites the earlier value.
	 */
	public void putOther(String key, String value) {
		other.put(key, value);
	}
}
