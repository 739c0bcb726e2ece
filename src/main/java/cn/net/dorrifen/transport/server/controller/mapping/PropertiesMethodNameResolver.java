/*
 * Looks up a handler method name for an operation code in a Properties table supplied by
 * configuration.
 */
package cn.net.dorrifen.transport.server.controller.mapping;

import java.util.Properties;

/**
 * 按配置的映射(操作代码=处理方法名)解析处理方法名；未配置的操作代码返回 null
 */
public class PropertiesMethodNameResolver implements MethodNameResolver {

	private Properties mappings = new Properties();

	/**
	 * Replaces the whole table rather than merging into it.
	 */
	public void setMappings(Properties mappings) {
		this.mappings = mappings;
	}

	@Override
	public String getHandlerMethodName(String path) {
		// getProperty also looks in the Properties object's defaults, if it has any.
		return mappings.getProperty(path);
	}
}
